/*
 * Checks the settings screen. It can be opened from a running game or from the start screen, and
 * back returns to where it came from without disturbing the game. Changed values must be saved,
 * reach the running game and be read again by a new launch. Changing the solution mode generates a
 * new puzzle, and the custom prefilled count stays within its limits.
 */
package de.bradanex.sudokuapp

import android.graphics.drawable.ColorDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun theGearsOpenSettingsAndBackReturnsWhereTheyCameFrom() {
        val activity = play("Easy")
        val game = activity.game
        val (row, col) = game.emptyCells().first()
        game.enter(row, col, game.solution[row][col])
        // Each row is cloned, so later changes to the live grid cannot alter this snapshot.
        val grid = game.grid.map { it.clone() }.toTypedArray()
        game.tap("gameGearRect")
        assertTrue(activity.texts().containsAll(listOf("Settings", "Solution mode", "Lives", "Version: 1.0", "© 2026 A.Example – Sudoku Light")))
        activity.click("← Back")
        // Back returns the same game view instance with its board unchanged.
        assertSame(game, activity.shown())
        assertTrue(grid.contentDeepEquals(game.grid))
        game.tap("gameGearRect")
        activity.pressBack()
        assertSame(game, activity.shown())

        // Leaves the game, then opens settings from the start screen's gear; back from there
        // returns to the start screen.
        activity.pressBack()
        activity.click("⚙")
        assertTrue(activity.texts().contains("Settings"))
        activity.pressBack()
        assertTrue(activity.texts().contains("Easy"))
    }

    @Test
    fun changedSettingsAreSavedReachTheGameAndSurviveANewStart() {
        val activity = play("Easy")
        activity.game.tap("gameGearRect")
        // The four taps lead to 4 lives, sound off, assist level 1 and accent index 1, as checked
        // below.
        activity.click("+")
        activity.click("Off")
        activity.click("half")
        // Taps the first view with empty text below the "Color" label.
        activity.click("", after = "Color")
        assertTrue(activity.texts().contains("Half: Only matching numbers are highlighted."))
        activity.click("← Back")
        // Four lives are shown as a heart with a count.
        assertEquals("♥ 4", activity.game.call("buildHeartsText"))
        activity.pressBack()
        // The start screen's Easy button takes the newly chosen accent colour.
        assertEquals(ACCENT_COLORS[1], (activity.views().first { it is android.widget.Button && it.text == "Easy" }.background as ColorDrawable).color)

        assertEquals(listOf(4, 1, 1), listOf("max_mistakes", "assist_level", "accent_index").map { prefs().getInt(it, -1) })
        // Both the running game and a fresh launch read the saved values.
        for (game in listOf(activity.game, launch().game)) {
            assertEquals(listOf(4, 1, 1), listOf(game.maxMistakes, game.assistLevel, game.accentIndex))
            assertFalse(game.soundEnabled)
        }
    }

    @Test
    fun changingTheSolutionModeRestartsTheRunningGame() {
        val activity = play("Medium")
        val before = activity.game.grid.map { it.clone() }.toTypedArray()
        activity.game.tap("gameGearRect")
        activity.click("Flexible")
        assertTrue(activity.texts().contains("Flexible: multiple solutions are allowed; every solvable entry counts."))
        assertEquals("flexible", prefs().getString("solution_mode", null))
        activity.click("← Back")
        assertTrue(activity.game.flexibleSolutionMode)
        // The mode change starts a new Medium puzzle with the full hole count.
        assertFalse(before.contentDeepEquals(activity.game.grid))
        assertEquals(difficultyHoles(Difficulty.MEDIUM, 0), activity.game.emptyCells().size)
    }

    @Test
    fun theCustomCountIsClampedAndUsedByTheNextCustomGame() {
        prefs().edit().putString("solution_mode", "flexible").commit()
        val activity = launch()
        activity.click("⚙")
        // Twenty taps stop at the lower limit 17; 17 + 48 = 65 is then clamped to 64.
        repeat(20) { activity.click("−", after = "Prefilled cells") }
        assertEquals(17, prefs().getInt("custom_prefilled", -1))
        repeat(48) { activity.click("+", after = "Prefilled cells") }
        assertEquals(64, prefs().getInt("custom_prefilled", -1))
        activity.click("−", after = "Prefilled cells")
        assertTrue(activity.texts().contains("63"))
        activity.pressBack()
        activity.click("Custom")
        // 63 prefilled cells leave 81 - 63 = 18 holes.
        assertEquals(81 - 63, activity.game.emptyCells().size)
    }
}
