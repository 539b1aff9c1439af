/*
 * Gives every screen a purchase action for the gold version, and records the unlock in the
 * settings only when the billing call reports success.
 */
package app.imagepick

import androidx.appcompat.app.AppCompatActivity
import app.settings.SettingsStore
import billing.BillingService

/**
 * The base of the app's screens: buys the gold version through the billing service.
 */
abstract class CropHost : AppCompatActivity() {
    val purchaseItem = "gold_app"

    fun buyGoldenApp() {
        launchPurchase(purchaseItem)
    }

    /**
     * Only a paid answer unlocks the gold features.
     */
    fun launchPurchase(item: String) {
        if (BillingService.purchase(item)) {
            SettingsStore.create(this).setGoldApp(true)
        }
    }
}
