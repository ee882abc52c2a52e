package com.fenrilin.driverpartner

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Keeps the chosen app language ("English" or "Bengali") in the "app_data" preferences and
 * wraps a context in the matching locale.
 */
object LocaleHelper {

    private const val PREF_LANGUAGE = "language"

    fun getSelectedLanguage(context: Context): String =
        context.getSharedPreferences("app_data", Context.MODE_PRIVATE).getString(PREF_LANGUAGE, "English") ?: "English"

    fun setLocale(context: Context, language: String): Context {
        context.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit().putString(PREF_LANGUAGE, language).apply()
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(if (language == "Bengali") "bn" else "en"))
        return context.createConfigurationContext(config)
    }
}
