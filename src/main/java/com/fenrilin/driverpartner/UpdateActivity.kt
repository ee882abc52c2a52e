/*
 * Shows the update screen full-screen on the theme background, in the language saved through
 * LocaleHelper, for the link passed by the launching intent.
 */
package com.fenrilin.driverpartner

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.fenrilin.driverpartner.ui.theme.DriverPartnerTheme

class UpdateActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        val lang = LocaleHelper.getSelectedLanguage(newBase)
        super.attachBaseContext(LocaleHelper.setLocale(newBase, lang))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing update_url extra becomes an empty string, so UpdateScreen always gets a
        // non-null url.
        val updateUrl = intent.getStringExtra("update_url") ?: ""
        setContent {
            DriverPartnerTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    UpdateScreen(url = updateUrl)
                }
            }
        }
    }
}
