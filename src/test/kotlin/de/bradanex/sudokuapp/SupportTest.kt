/*
 * Checks the support card on the start screen. Tapping it opens a page that lists the support
 * options in the current language. Tapping an option starts a view intent for its link, and the
 * back button or back key returns to the start screen.
 */
package de.bradanex.sudokuapp

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @Test
    fun theCardOpensThePageWithThePayPalRowInTheCurrentLanguage() {
        prefs().edit().putString("language", "de").commit()
        val activity = launch()
        // With German saved, the card's text and the page appear in German.
        activity.click("...lad den Ersteller auf ein Getränk ein.")
        assertTrue(activity.texts().containsAll(listOf("Danke sagen!", "☕", "PayPal", "Per PayPal ein Getränk spendieren", "← Zurück")))
    }

    @Test
    fun tappingTheRowOpensItsLink() {
        val activity = launch()
        activity.click("...buy the creator a drink.")
        activity.click("Buy the creator a drink via PayPal")
        // Robolectric records the started intent instead of opening it, so its action and link can
        // be checked.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(SUPPORT_OPTIONS[0].url, intent.dataString)
    }

    @Test
    fun backReturnsToTheStartScreen() {
        val activity = launch()
        activity.click("...buy the creator a drink.")
        activity.click("← Back")
        assertTrue(activity.texts().contains("Hard"))
        activity.click("...buy the creator a drink.")
        // The back key leads to the start screen too, not only the back button.
        activity.pressBack()
        assertTrue(activity.texts().contains("Hard"))
    }
}
