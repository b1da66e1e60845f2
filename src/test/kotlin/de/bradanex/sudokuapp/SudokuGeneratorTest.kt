/*
 * Tests SudokuGenerator directly, without Android. generate must return givens that match a valid
 * solution, and a classic puzzle must leave only one valid digit per hole. A flexible Custom
 * puzzle must clear exactly 81 minus its prefilled count, after clamping. isMoveSolvable must
 * refuse digits that break the board or lie outside 1 to 9.
 */
package de.bradanex.sudokuapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SudokuGeneratorTest {
    private val generator = SudokuGenerator()

    private fun SudokuGame.holes() = puzzle.sumOf { row -> row.count { it == 0 } }

    /**
     * Each puzzle cell is either empty or equal to its solution digit.
     */
    private fun SudokuGame.matchesSolution() =
        isSolvedBoard(solution) && (0 until 81).all { puzzle[it / 9][it % 9] in listOf(0, solution[it / 9][it % 9]) }

    @Test
    fun generateRemovesTheDifficultysCountFromItsSolution() {
        val classic = generator.generate(Difficulty.MEDIUM)
        assertTrue(classic.matchesSolution())
        // A classic Medium puzzle clears at most 45 cells.
        assertTrue(classic.holes() <= 45)
        for (cell in 0 until 81) {
            if (classic.puzzle[cell / 9][cell % 9] == 0) {
                assertEquals(1, (1..9).count { generator.isMoveSolvable(classic.puzzle, cell / 9, cell % 9, it) })
            }
        }
        val flexible = generator.generate(Difficulty.CUSTOM, 30, SolutionMode.FLEXIBLE)
        assertTrue(flexible.matchesSolution())
        // 30 prefilled cells leave 81 - 30 = 51 holes.
        assertEquals(51, flexible.holes())
        // A request for 5 is raised to 17 prefilled, leaving 64 holes.
        assertEquals(64, generator.generate(Difficulty.CUSTOM, 5, SolutionMode.FLEXIBLE).holes())
    }

    @Test
    fun isMoveSolvableAcceptsOnlyMovesThatKeepACompletion() {
        val game = generator.generate(Difficulty.EASY)
        val cell = (0 until 81).first { game.puzzle[it / 9][it % 9] == 0 }
        val (row, col) = cell / 9 to cell % 9
        assertTrue(generator.isMoveSolvable(game.puzzle, row, col, game.solution[row][col]))
        // A digit already in the row cannot be placed.
        assertFalse(generator.isMoveSolvable(game.puzzle, row, col, game.puzzle[row].first { it != 0 }))
        // Digits outside 1 to 9 are refused.
        assertFalse(generator.isMoveSolvable(game.puzzle, row, col, 0))
        assertFalse(generator.isMoveSolvable(game.puzzle, row, col, 10))
    }
}
