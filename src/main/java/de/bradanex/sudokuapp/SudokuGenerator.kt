/*
 * Builds a random complete 9x9 grid by backtracking, keeps one copy as the solution and blanks
 * cells in another copy to make the puzzle. The number of blanks comes from the difficulty. In
 * CLASSIC mode a blank is kept only if the puzzle still has exactly one solution; FLEXIBLE mode
 * blanks random filled cells without that check. All checks share isValid, and both countSolutions
 * and findBestEmptyCell build on it. isMoveSolvable reuses the same solution search to test a
 * player's entry. The class keeps no state between calls.
 */
package de.bradanex.sudokuapp

import kotlin.random.Random

class SudokuGenerator {

    /**
     * customPrefilledCells is read only for CUSTOM and is clamped first, so out-of-range requests
     * still produce a puzzle.
     */
    fun generate(
        difficulty: Difficulty,
        customPrefilledCells: Int = DEFAULT_CUSTOM_PREFILLED,
        solutionMode: SolutionMode = SolutionMode.CLASSIC
    ): SudokuGame {
        val fullBoard = Array(9) { IntArray(9) }
        fillBoard(fullBoard)

        // The solution and puzzle are cloned row by row, so blanking the puzzle leaves the
        // solution grid intact.
        val solution = Array(9) { row -> fullBoard[row].clone() }
        val puzzle = Array(9) { row -> fullBoard[row].clone() }

        // Each difficulty removes a fixed number of cells; for example, EASY removes 35 of 81 and
        // leaves 46 givens.
        val cellsToRemove = when (difficulty) {
            Difficulty.EASY -> 35
            Difficulty.MEDIUM -> 45
            Difficulty.HARD -> 55
            Difficulty.CUSTOM -> {
                val prefilled = customPrefilledCells.coerceIn(MIN_CUSTOM_PREFILLED, MAX_CUSTOM_PREFILLED)
                // For example, a clamped value of 30 prefilled cells gives 81 - 30 = 51 cells to
                // remove.
                81 - prefilled
            }
        }

        when (solutionMode) {
            // The count acts as an upper bound here, because the puzzle can end up with fewer
            // blanks when no more cells can be removed while keeping one solution.
            SolutionMode.CLASSIC -> removeCellsUniqueOnly(puzzle, cellsToRemove)
            // The result may have several solutions, and the stored solution is only one of them.
            SolutionMode.FLEXIBLE -> removeCellsFlexible(puzzle, cellsToRemove)
        }

        return SudokuGame(
            puzzle = puzzle,
            solution = solution,
            solutionMode = solutionMode
        )
    }

    /**
     * Clears the target cell first so its current value does not conflict with itself. It then
     * rejects a row, column or box clash, and finally searches for any completion. The move is not
     * compared with the stored solution. The caller's board is never modified, because all work
     * happens on a copy.
     */
    fun isMoveSolvable(currentBoard: Array<IntArray>, row: Int, col: Int, num: Int): Boolean {
        if (num !in 1..9) {
            return false
        }

        val workingBoard = copyBoard(currentBoard)
        workingBoard[row][col] = 0

        if (!isValid(workingBoard, row, col, num)) {
            return false
        }

        workingBoard[row][col] = num
        // A limit of 1 stops the search at the first completion found.
        return countSolutions(workingBoard, 1) >= 1
    }

    /**
     * Fills the first empty cell in row-major order with numbers tried in shuffled order, then
     * recurses. A return of false makes the caller undo its cell and try its next number. A return
     * of true means no empty cell is left.
     */
    private fun fillBoard(board: Array<IntArray>): Boolean {
        for (row in 0 until 9) {
            for (col in 0 until 9) {
                if (board[row][col] != 0) {
                    continue
                }

                val numbers = (1..9).shuffled()
                for (number in numbers) {
                    if (isValid(board, row, col, number)) {
                        board[row][col] = number
                        if (fillBoard(board)) {
                            return true
                        }
                        board[row][col] = 0
                    }
                }
                // Only this first empty cell is tried at this level, and the recursion fills the
                // rest; no fitting number means the caller must backtrack.
                return false
            }
        }
        return true
    }

    /**
     * Returns true when number is absent from the row, the column and the 3x3 box. The cell itself
     * is scanned too, so it should be empty. For example, row 4 and column 7 give a box starting
     * at (3, 6).
     */
    private fun isValid(board: Array<IntArray>, row: Int, col: Int, number: Int): Boolean {
        for (index in 0 until 9) {
            if (board[row][index] == number) {
                return false
            }
            if (board[index][col] == number) {
                return false
            }
        }

        val boxStartRow = (row / 3) * 3
        val boxStartCol = (col / 3) * 3

        for (boxRow in boxStartRow until boxStartRow + 3) {
            for (boxCol in boxStartCol until boxStartCol + 3) {
                if (board[boxRow][boxCol] == number) {
                    return false
                }
            }
        }

        return true
    }

    /**
     * Each of the 81 positions is tried at most once, in random order. A removal is undone unless
     * the puzzle still has exactly one solution. A limit of 2 is enough to tell a unique puzzle
     * from an ambiguous one.
     */
    private fun removeCellsUniqueOnly(board: Array<IntArray>, count: Int) {
        var removed = 0
        val positions = (0 until 81).shuffled()

        for (position in positions) {
            if (removed >= count) {
                break
            }

            val row = position / 9
            val col = position % 9

            if (board[row][col] == 0) {
                continue
            }

            val backup = board[row][col]
            board[row][col] = 0

            val copy = copyBoard(board)
            val solutions = countSolutions(copy, 2)

            if (solutions == 1) {
                removed++
            } else {
                board[row][col] = backup
            }
        }
    }

    private fun removeCellsFlexible(board: Array<IntArray>, count: Int) {
        var removed = 0
        // The loop ends only once count filled cells have been hit, so count must not exceed the
        // number of filled cells.
        while (removed < count) {
            val row = Random.nextInt(9)
            val col = Random.nextInt(9)
            if (board[row][col] != 0) {
                board[row][col] = 0
                removed++
            }
        }
    }

    // Counts solutions by backtracking, stopping early once the limit is reached.
    private fun countSolutions(board: Array<IntArray>, limit: Int): Int {
        // A board with no empty cell counts as one solution.
        val (row, col) = findBestEmptyCell(board) ?: return 1

        var count = 0
        for (value in 1..9) {
            if (isValid(board, row, col, value)) {
                board[row][col] = value
                count += countSolutions(board, limit)
                board[row][col] = 0

                // Because each recursive call can return up to limit, the total may overshoot the
                // limit, for example 1 + 2 = 3. For this reason, callers compare with == 1 or >= 1
                // rather than expecting exactly limit.
                if (count >= limit) {
                    return count
                }
            }
        }
        return count
    }

    // Picks the empty cell with the fewest valid candidates; null when the board is full.
    private fun findBestEmptyCell(board: Array<IntArray>): Pair<Int, Int>? {
        var bestCell: Pair<Int, Int>? = null
        // Starting at 10, above the maximum of 9 candidates, guarantees that the first empty cell
        // is taken.
        var bestCandidates = 10

        for (row in 0 until 9) {
            for (col in 0 until 9) {
                if (board[row][col] != 0) {
                    continue
                }

                var candidates = 0
                for (value in 1..9) {
                    if (isValid(board, row, col, value)) {
                        candidates++
                    }
                }

                // A cell with no candidate is a dead end. Returning it at once makes
                // countSolutions add nothing and give up on this branch.
                if (candidates == 0) {
                    return row to col
                }

                if (candidates < bestCandidates) {
                    bestCandidates = candidates
                    bestCell = row to col
                    // A cell with a single candidate is forced, so scanning stops early.
                    if (bestCandidates == 1) {
                        return bestCell
                    }
                }
            }
        }

        return bestCell
    }

    /**
     * Each row is cloned, because cloning only the outer array would leave both boards sharing the
     * same rows.
     */
    private fun copyBoard(board: Array<IntArray>): Array<IntArray> {
        return Array(9) { row -> board[row].clone() }
    }
}
