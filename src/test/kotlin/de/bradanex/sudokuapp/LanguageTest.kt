/*
 * Checks the language choice made from the start screen's language button. The choice is saved
 * under "language" and applies at once as well as on a new launch. Arabic switches the layout to
 * right-to-left, and choosing the system language removes the saved value so the device locale
 * decides. Because tests change the default locale, it is reset to US after each one.
 */
package de.bradanex.sudokuapp

import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @After
    fun restoreDeviceLocale() = Locale.setDefault(Locale.US)

    /**
     * Opens the dialog through the button showing the current short label, checks its title in the
     * current language and picks the item by its text.
     */
    private fun MainActivity.chooseLanguage(shortLabel: String, title: String, item: String) {
        click(shortLabel)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(title, dialog.title)
        dialog.clickOnItem(dialog.items.indexOfFirst { it == item })
        // Runs the main looper so the chosen language is applied before the caller checks.
        idle()
    }

    @Test
    fun choosingGermanTurnsTheTextsGermanAndSurvivesANewStart() {
        val activity = launch()
        activity.chooseLanguage("EN", "Select language", "Deutsch")
        assertEquals("de", prefs().getString("language", null))
        for (shown in listOf(activity, launch())) {
            assertTrue(shown.texts().containsAll(listOf("DE", "Leicht", "Mittel", "Schwer", "Individuell", "Danke sagen!")))
        }
    }

    @Test
    fun arabicIsLaidOutRightToLeft() {
        val activity = launch()
        activity.chooseLanguage("EN", "Select language", "العربية")
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.shown().layoutDirection)
        assertTrue(activity.texts().contains("سهل"))
        activity.chooseLanguage("AR", "اختر اللغة", "English")
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.shown().layoutDirection)
    }

    @Test
    fun theSystemLanguageRemovesTheSavedOneAndFollowsTheDevice() {
        prefs().edit().putString("language", "de").commit()
        // With German saved and a French device, choosing the system language must give French
        // texts.
        Locale.setDefault(Locale.FRANCE)
        val activity = launch()
        activity.chooseLanguage("DE", "Sprache auswählen", "Systemsprache")
        assertFalse(prefs().contains("language"))
        assertTrue(activity.texts().containsAll(listOf("FR", "Facile")))

        // For a Brazilian Portuguese device the start screen falls back to English.
        Locale.setDefault(Locale("pt", "BR"))
        assertTrue(launch().texts().containsAll(listOf("EN", "Easy")))
    }
}
