/*
 * Checks the app's first moments under Robolectric. The start screen must show the title and the
 * four difficulties, and a tap on one must show the game view. From the game, back leads to the
 * start screen, then out of the app. A last test opens each of the four raw sound resources.
 */
package de.bradanex.sudokuapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launchShowsTheStartScreenWithTheFourDifficulties() {
        val texts = launch().texts()
        assertTrue(texts.contains("Sudoku Light"))
        assertTrue(texts.containsAll(listOf("Easy", "Medium", "Hard", "Custom")))
    }

    @Test
    fun tappingADifficultyStartsThatGameAndBackLeadsOut() {
        val activity = play("Easy")
        assertSame(activity.game, activity.shown())
        // With default settings play passes no prefilled count, so an Easy game must have exactly
        // the holes difficultyHoles gives for EASY with 0.
        assertEquals(difficultyHoles(Difficulty.EASY, 0), activity.game.emptyCells().size)
        assertEquals("Easy", difficultyLabel(activity.game.read("currentDifficulty")))

        activity.pressBack()
        assertTrue(activity.texts().contains("Medium"))
        // The first back press only returns to the start screen; the activity finishes on the
        // second.
        assertFalse(activity.isFinishing)
        activity.pressBack()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theFourSoundsArePackaged() {
        val resources = RuntimeEnvironment.getApplication().resources
        for (id in listOf(R.raw.sfx_correct, R.raw.sfx_error, R.raw.sfx_complete, R.raw.sfx_solved)) {
            // Each raw sound must open and yield the full 44 requested bytes on its first read.
            resources.openRawResource(id).use { assertEquals(44, it.read(ByteArray(44))) }
        }
    }
}
