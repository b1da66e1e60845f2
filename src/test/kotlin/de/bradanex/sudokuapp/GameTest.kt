/*
 * Drives a running game through the Play helpers. Each test starts a game with play, then taps
 * cells, digits and the hit rectangles the view sets while it draws. It then checks private fields
 * read by reflection and, in native graphics mode, pixels of a rendered bitmap. The tests cover
 * generation in both solution modes, highlighting, mistakes and hearts, notes, delete, undo, auto
 * fill, pause, best times, sounds and the quick-tap finish. Because reflection looks fields and
 * methods up by name, renaming one in the view breaks these tests.
 */
package de.bradanex.sudokuapp

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.media.SoundPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class GameTest {
    /**
     * Applied through play before launch: flexible mode and 17 prefilled cells, so Custom games
     * here have 81 - 17 = 64 holes.
     */
    private val flexible: SharedPreferences.Editor.() -> Unit = {
        putString("solution_mode", "flexible")
        putInt("custom_prefilled", 17)
    }

    private val SudokuGameView.mistakes: Int get() = read("mistakes")
    /**
     * Won needs both flags; gameWon is read only once gameOver is true.
     */
    private val SudokuGameView.won: Boolean get() = read<Boolean>("gameOver") && read("gameWon")

    /**
     * Every non-empty cell, so right after a new game these are the givens, but digits entered
     * later are included too; index 40 maps to row 4, column 4.
     */
    private fun SudokuGameView.givens() = (0 until 81).map { it / 9 to it % 9 }.filter { (row, col) -> grid[row][col] != 0 }

    /** The colours drawn inside a cell, its grid lines left out. */
    private fun SudokuGameView.pixelsOf(row: Int, col: Int, bitmap: Bitmap = render(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))): Set<Int> {
        val (x, y) = cellCentre(row, col)
        // Half a cell less 12 pixels keeps the sampled square off the grid lines; with cellSize
        // 100 it spans -38..38 around the centre.
        val reach = (read<Float>("cellSize") / 2 - 12).toInt()
        // Collecting into a set makes callers check whether a colour appears anywhere in the cell,
        // not where.
        return (-reach..reach).flatMap { dx -> (-reach..reach).map { dy -> bitmap.getPixel(x.toInt() + dx, y.toInt() + dy) } }.toSet()
    }

    @Test
    fun flexibleGamesClearExactlyTheirHolesAndKeepEveryDigitGiven() {
        for ((label, difficulty) in listOf("Easy" to Difficulty.EASY, "Medium" to Difficulty.MEDIUM, "Hard" to Difficulty.HARD, "Custom" to Difficulty.CUSTOM)) {
            val game = play(label, flexible).game
            // In flexible mode the hole count must be exact for every difficulty, Custom included.
            assertEquals(difficultyHoles(difficulty, 17), game.emptyCells().size)
            // The givens together must contain each digit 1 to 9.
            assertEquals((1..9).toList(), game.givens().map { (row, col) -> game.grid[row][col] }.distinct().sorted())
            assertTrue(game.givens().all { (row, col) -> game.grid[row][col] == game.solution[row][col] })
        }
    }

    @Test
    fun classicPuzzlesHaveOneSolutionAndTheirGivensStay() {
        val game = play("Hard").game
        // Classic mode may clear fewer cells than the Hard count, never more.
        assertTrue(game.emptyCells().size <= difficultyHoles(Difficulty.HARD, 0))
        val generator = SudokuGenerator()
        for ((row, col) in game.emptyCells()) {
            // Only one digit may keep a completion in each hole, which checks cell by cell that
            // the puzzle has a single solution.
            assertEquals(1, (1..9).count { generator.isMoveSolvable(game.grid, row, col, it) })
        }
        val (row, col) = game.givens().first()
        val given = game.grid[row][col]
        // given % 9 + 1 is always another digit in 1..9: 9 becomes 1, 4 becomes 5.
        game.enter(row, col, given % 9 + 1)
        assertEquals(given, game.grid[row][col])
        // Typing over a given changes nothing and costs no mistake.
        assertEquals(0, game.mistakes)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun selectionHighlightsFollowTheAssistLevel() {
        val game = play("Easy").game
        val (row, col) = game.givens().first()
        val value = game.grid[row][col]
        val twin = game.givens().first { (r, c) -> game.grid[r][c] == value && r != row }
        // An empty cell that shares neither row nor column with the selected cell.
        val far = game.emptyCells().first { (r, c) -> r != row && c != col }
        game.tapCell(row, col)
        fun coloursAt(level: Int): List<Int> {
            game.assistLevel = level
            val bitmap = game.render(Bitmap.createBitmap(game.width, game.height, Bitmap.Config.ARGB_8888))
            return listOf(row to col, row to (col + 1) % 9, twin, far).map { (r, c) ->
                val (x, y) = game.cellCentre(r, c)
                // Samples a point 30 pixels up and left of each centre rather than the centre
                // itself.
                bitmap.getPixel(x.toInt() - 30, y.toInt() - 30)
            }
        }
        // At level 2 the selected cell, its row neighbour and the same-digit given are tinted; the
        // selection differs from its row's tint; the unrelated cell stays white.
        val (selected, rowMate, sameDigit, other) = coloursAt(2)
        assertEquals(Color.WHITE, other)
        assertTrue(listOf(selected, rowMate, sameDigit).none { it == Color.WHITE })
        assertNotEquals(selected, rowMate)
        // Level 1 drops the row tint but keeps the same-digit tint.
        val half = coloursAt(1)
        assertEquals(listOf(Color.WHITE, Color.WHITE), listOf(half[1], half[3]))
        assertNotEquals(Color.WHITE, half[2])
        // Level 0 keeps only the selection colour; take(3) leaves the far cell out.
        assertEquals(listOf(selected, Color.WHITE, Color.WHITE), coloursAt(0).take(3))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rightDigitsArePlacedAndWrongOnesCostHeartsUntilTheGameIsLost() {
        val game = play("Easy").game
        val (row, col) = game.emptyCells().first()
        val digit = game.solution[row][col]
        // remainingCount is called by reflection; a right entry lowers the count for its digit by
        // one.
        val remaining = game.call<Int>("remainingCount", digit)
        game.enter(row, col, digit)
        assertEquals(digit, game.grid[row][col])
        assertEquals(remaining - 1, game.call<Int>("remainingCount", digit))
        // A right digit is drawn in the first accent colour.
        assertTrue(ACCENT_COLORS[0] in game.pixelsOf(row, col))

        val (wrongRow, wrongCol) = game.emptyCells().first()
        // conflicting returns a digit already in the row, so the entry is wrong in either mode.
        game.enter(wrongRow, wrongCol, game.conflicting(wrongRow, wrongCol))
        // The wrong digit is drawn in this red somewhere inside its cell.
        assertTrue(Color.rgb(210, 40, 40) in game.pixelsOf(wrongRow, wrongCol))
        // With three lives by default, one mistake leaves two full hearts and one empty.
        assertEquals("♥ ♥ ♡", game.call("buildHeartsText"))
        repeat(2) {
            assertFalse(game.read<Boolean>("gameOver"))
            // A wrong digit stays in the grid, so emptyCells().first() moves to a new cell each
            // round.
            val (r, c) = game.emptyCells().first()
            game.enter(r, c, game.conflicting(r, c))
        }
        // The third mistake ends the game as lost.
        assertTrue(game.read<Boolean>("gameOver"))
        assertFalse(game.read<Boolean>("gameWon"))
        assertEquals("♡ ♡ ♡", game.call("buildHeartsText"))
    }

    @Test
    fun flexibleModeAcceptsAnySolvableEntryAndAdoptsItsCompletion() {
        val game = play("Custom", flexible).game
        val generator = SudokuGenerator()
        // The first hole that accepts a solvable digit other than the stored one; firstNotNullOf
        // throws if no hole has one.
        val (row, col, digit) = game.emptyCells().firstNotNullOf { (r, c) ->
            (1..9).firstOrNull { it != game.solution[r][c] && generator.isMoveSolvable(game.grid, r, c, it) }?.let { Triple(r, c, it) }
        }
        val before = game.solution
        game.enter(row, col, digit)
        assertEquals(0, game.mistakes)
        // The entry costs no mistake and the solution adopts it; the result must still be a full
        // valid board that agrees with every given.
        assertEquals(digit, game.solution[row][col])
        assertTrue(isSolvedBoard(game.solution))
        assertTrue(game.givens().all { (r, c) -> game.grid[r][c] == game.solution[r][c] })

        // Undo must bring back the solution contents from before the entry.
        game.tap("undoRect")
        assertTrue(before.contentDeepEquals(game.solution))
        // A hole whose row holds a digit, so conflicting has one to return.
        val (r, c) = game.emptyCells().first { (row, _) -> game.grid[row].any { it != 0 } }
        game.enter(r, c, game.conflicting(r, c))
        assertEquals(1, game.mistakes)
        // A wrong entry left on the board does not block the right digits elsewhere.
        val (r2, c2) = game.emptyCells().first()
        game.enter(r2, c2, before[r2][c2])
        // The count stays at 1 and the adopted solution stays valid.
        assertEquals(1, game.mistakes)
        assertTrue(isSolvedBoard(game.solution))
    }

    @Test
    fun notesToggleInEmptyCellsOnlyAndADigitClearsThem() {
        val game = play("Easy").game
        val (noted, filled) = game.emptyCells()
        game.tap("notesRect")
        game.tapCell(noted.first, noted.second)
        // Tapping 3 twice removes it, leaving only 5; notes never fill the grid cell.
        listOf(3, 5, 3).forEach { game.tapDigit(it) }
        assertEquals(listOf(5), game.notesAt(noted.first, noted.second))
        assertEquals(0, game.grid[noted.first][noted.second])

        game.tap("notesRect")
        // Notes mode is switched off to enter a right digit, then on again; the note digit 4 on
        // that filled cell must be ignored.
        game.enter(filled.first, filled.second, game.solution[filled.first][filled.second])
        game.tap("notesRect")
        game.tapDigit(4)
        assertEquals(emptyList<Int>(), game.notesAt(filled.first, filled.second))

        game.tap("notesRect")
        // Entering a digit in normal mode clears that cell's notes.
        game.enter(noted.first, noted.second, game.solution[noted.first][noted.second])
        assertEquals(emptyList<Int>(), game.notesAt(noted.first, noted.second))
    }

    @Test
    fun deleteErasesNotesAndWrongEntriesOnly() {
        val game = play("Easy").game
        val (noted, wrong, right) = game.emptyCells()
        game.tap("notesRect")
        game.tapCell(noted.first, noted.second)
        game.tapDigit(1)
        game.tap("notesRect")
        // Delete clears notes even with notes mode off.
        game.tap("deleteRect")
        assertEquals(emptyList<Int>(), game.notesAt(noted.first, noted.second))

        game.enter(wrong.first, wrong.second, game.conflicting(wrong.first, wrong.second))
        game.tap("deleteRect")
        assertEquals(0, game.grid[wrong.first][wrong.second])
        // Erasing a wrong entry keeps its mistake counted.
        assertEquals(1, game.mistakes)

        val digit = game.solution[right.first][right.second]
        game.enter(right.first, right.second, digit)
        game.tap("deleteRect")
        // A right entry, like the given after it, survives delete.
        assertEquals(digit, game.grid[right.first][right.second])
        val (row, col) = game.givens().first()
        val given = game.grid[row][col]
        game.tapCell(row, col)
        game.tap("deleteRect")
        assertEquals(given, game.grid[row][col])
    }

    @Test
    fun undoRestoresTheLastActionsUpToFiftySteps() {
        val game = play("Easy").game
        val (noted, wrong) = game.emptyCells()
        game.tap("notesRect")
        game.tapCell(noted.first, noted.second)
        // 50 toggles leave note 7 off; with the wrong entry that makes 51 actions, so undo reverts
        // the entry and toggles 50 down to 2, leaving the state after toggle 1: 7 on.
        repeat(50) { game.tapDigit(7) }
        game.tap("notesRect")
        game.enter(wrong.first, wrong.second, game.conflicting(wrong.first, wrong.second))

        game.tap("undoRect")
        assertEquals(0, game.grid[wrong.first][wrong.second])
        assertEquals(0, game.mistakes)
        // Undo also clears the wrong flag and gives the mistake back.
        assertFalse(game.read<Array<BooleanArray>>("wrong")[wrong.first][wrong.second])
        // 51 actions were made; only the last 50 can be undone, so the first note toggle stays.
        repeat(60) { game.tap("undoRect") }
        assertEquals(listOf(7), game.notesAt(noted.first, noted.second))
    }

    @Test
    fun autoFillNeedsOneToFiveEmptyCellsAndNoWrongEntryAndWins() {
        val game = play("Easy").game
        // Six empty cells stay, one more than auto fill accepts.
        game.fillFromSolution(leave = 6)
        game.tap("autoCompleteRect")
        // With six empty cells auto fill does nothing.
        assertEquals(6, game.emptyCells().size)
        val (row, col) = game.emptyCells().first()
        game.enter(row, col, game.conflicting(row, col))
        game.tap("autoCompleteRect")
        // The wrong entry leaves five holes, yet it still blocks auto fill.
        assertEquals(5, game.emptyCells().size)
        game.enter(row, col, game.solution[row][col])
        // Correcting it leaves five holes and no wrong entry, so auto fill completes the board and
        // wins.
        game.tap("autoCompleteRect")
        assertTrue(game.grid.contentDeepEquals(game.solution))
        assertTrue(game.won)
    }

    @Test
    fun tappingTheTimerPausesTheClockAndAnyTapResumes() {
        val game = play("Easy").game
        game.tap("timerRect")
        assertTrue(game.read("isPaused"))
        val frozen = game.call<Int>("getElapsedSeconds")
        // Sleeping over a second shows the clock would have moved had it run.
        Thread.sleep(1100)
        assertEquals(frozen, game.call<Int>("getElapsedSeconds"))
        val (row, col) = game.emptyCells().first()
        // A tap while paused only resumes: nothing gets selected and no paused time is counted.
        game.tapCell(row, col)
        assertFalse(game.read("isPaused"))
        assertEquals(-1, game.read<Int>("selectedRow"))
        assertEquals(frozen, game.call<Int>("getElapsedSeconds"))
        game.tap("timerRect")
        // Two more timer taps pause and resume again.
        game.tap("timerRect")
        assertFalse(game.read("isPaused"))
    }

    @Test
    fun winningKeepsOnlyFasterBestTimesAndLeadsBackToSelection() {
        // A stored best of 0 is beaten by no real game, which here lasts at least a second.
        val activity = play("Easy") { putInt("best_easy", 0) }
        Thread.sleep(1100)
        activity.game.fillFromSolution()
        assertTrue(activity.game.won)
        assertTrue(activity.game.call<Int>("getElapsedSeconds") >= 1)
        assertEquals(0, prefs().getInt("best_easy", -1))
        // A best of 0 is shown as 00:00.
        assertEquals("00:00", activity.game.call("getBestTimeText", Difficulty.EASY))
        activity.game.tap("gameOverActionRect")
        assertTrue(activity.texts().contains("Custom"))

        // With a best of 500 the quick second win must replace it.
        prefs().edit().putInt("best_easy", 500).commit()
        activity.click("Easy")
        activity.game.fillFromSolution()
        assertTrue(prefs().getInt("best_easy", -1) in 0 until 500)
        // Other difficulties' best times stay unset.
        assertEquals(-1, prefs().getInt("best_hard", -1))
    }

    @Test
    fun soundsFollowTheMovesUnlessSwitchedOff() {
        for (enabled in listOf(true, false)) {
            val game = play("Easy") { putBoolean("sound_enabled", enabled) }.game
            val (row, col) = game.emptyCells().first()
            // One right entry at the first hole plus fillFromSolution for the rest gives one
            // correct entry per hole counted here.
            val rightEntries = game.emptyCells().size
            game.enter(row, col, game.conflicting(row, col))
            game.enter(row, col, game.solution[row][col])
            game.fillFromSolution()
            val pool = shadowOf(game.read<SoundPool>("soundPool"))
            val played = listOf(R.raw.sfx_correct, R.raw.sfx_error, R.raw.sfx_complete, R.raw.sfx_solved)
                .map { pool.getResourcePlaybacks(it).size }
            if (enabled) {
                // One correct sound per right entry and one error sound; the complete sound plays
                // at least once and the solved sound exactly once.
                assertEquals(listOf(rightEntries, 1), played.take(2))
                assertTrue(played[2] > 0)
                assertEquals(1, played[3])
            } else {
                // With sound switched off none of the four plays.
                assertEquals(listOf(0, 0, 0, 0), played)
            }
        }
    }

    @Test
    fun fiveQuickTapsOnTheDifficultyFinishTheGameAsWon() {
        val game = play("Medium").game
        // After four taps, a 1.6 second gap means the next four taps do not finish the game; only
        // a fifth tap in quick succession does.
        repeat(4) { game.tap("devFinishRect") }
        Thread.sleep(1600)
        repeat(4) { game.tap("devFinishRect") }
        assertFalse(game.read<Boolean>("gameOver"))
        game.tap("devFinishRect")
        assertTrue(game.won)
        // The quick-tap finish fills the board with its solution.
        assertTrue(game.grid.contentDeepEquals(game.solution))
    }

    @Test
    fun newGameReturnsToTheStartScreen() {
        val activity = play("Hard")
        // The new-game area leads back to the difficulty list.
        activity.game.tap("newGameRect")
        assertTrue(activity.texts().containsAll(listOf("Easy", "Medium", "Hard", "Custom")))
    }
}
