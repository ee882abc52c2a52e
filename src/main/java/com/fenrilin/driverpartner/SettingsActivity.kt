/*
 * Hosts the Compose settings screen in an activity whose resources follow the language saved
 * through LocaleHelper; going back just finishes the activity.
 */
package com.fenrilin.driverpartner

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.fenrilin.driverpartner.ui.theme.DriverPartnerTheme

class SettingsActivity : ComponentActivity() {

    /**
     * Swaps in the localized context before the activity uses it, so even the first strings it
     * loads come out in the saved language.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = LocaleHelper.getSelectedLanguage(newBase)
        super.attachBaseContext(LocaleHelper.setLocale(newBase, lang))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DriverPartnerTheme {
                SettingsScreen(onBack = { finish() })
            }
        }
    }
}
