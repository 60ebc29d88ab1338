/*
 * Opens Settings through startApp and enters codes in the sheet's second text field, reading the
 * result dialog after each one. The second test unlocks a birthday reward in RedeemFeatureStore
 * before launch and then waits for the app to take it away.
 */
package com.dralenex.android

import androidx.test.core.app.ApplicationProvider
import com.dralenex.android.features.RedeemFeatureID
import com.dralenex.android.features.RedeemFeatureStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Main-menu settings: redeem codes and the birthday season. The season clock asks the loopback time
 * host (LoopbackTimeHost), whose date lies outside the season.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun ComposeDriver.redeem(code: String) {
        // index = 1 sends the code to the second text field rather than the first.
        type(code, index = 1)
        tap("Redeem")
    }

    @Test
    fun codesUnlockOnceAndWrongOrOutOfSeasonCodesAreRefused() {
        val (_, d) = startApp()
        d.click("Settings")
        d.press("Display Name")
        assertTrue("a tap inside the sheet keeps it open", d.has("Display Name"))

        d.redeem("0923")
        assertTrue(d.has("✨") && d.has("Unlocked: Fast emoji cooldown"))
        d.tap("OK")
        // After OK, the unlocked feature is listed as active.
        assertTrue(d.has("Active: Fast emoji cooldown"))

        d.redeem("0923")
        // Redeeming the same code again shows a check mark instead of the sparkle.
        assertTrue("already unlocked", d.has("✓") && !d.has("✨"))
        d.tap("OK")

        d.redeem("1234")
        assertTrue(d.has("Invalid redeem code."))
        d.tap("OK")

        // This code meets the birthday refusal, because the season check sees the loopback host's
        // date, and nothing is activated.
        d.redeem("0502")
        assertTrue(d.has("Birthday mode unavailable."))
        assertFalse(d.has("Active: Happy Birthday mode"))
    }

    @Test
    fun aBirthdayRewardIsRemovedWhenTheAppStartsOutOfSeason() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        RedeemFeatureStore.unlock(ctx, RedeemFeatureID.HAPPY_BIRTHDAY_MAIN_MENU)
        val (_, d) = startApp()
        // The reward is removed after launch rather than during setup, so the test polls for up to
        // ten seconds before it asserts.
        d.settleUntil { !RedeemFeatureStore.isUnlocked(ctx, RedeemFeatureID.HAPPY_BIRTHDAY_MAIN_MENU) }
        assertFalse(RedeemFeatureStore.isUnlocked(ctx, RedeemFeatureID.HAPPY_BIRTHDAY_MAIN_MENU))
    }
}
