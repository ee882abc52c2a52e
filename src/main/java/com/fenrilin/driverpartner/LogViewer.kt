/*
 * Holds newest-first trip entries in memory in a Compose snapshot list, so composables that read
 * logs recompose when it changes. addTripLog stamps each entry with the current time, puts it at
 * the front and trims the list to 50, and clearLogs empties it.
 */
package com.fenrilin.driverpartner

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LogViewer {

    private const val MAX_LOGS = 50

    val logs: SnapshotStateList<String> = mutableStateListOf<String>()

    fun addTripLog(
        context: Context,
        source: String,
        destination: String,
        fare: Double,
        distance: Double,
        rate: Double
    ) {

        val time = SimpleDateFormat(
            "dd/MM/yyyy - hh:mm a",
            Locale.ENGLISH
        ).format(Date())

        // Locale.ENGLISH keeps the numbers in English format whatever the device language, and
        // trimIndent strips the shared leading indentation from each line.
        val formatted = """
            $time
            $source 
             → $destination
            ${String.format(Locale.ENGLISH, context.getString(R.string.fare), fare)}
            ${String.format(Locale.ENGLISH, context.getString(R.string.dist), distance)}
            ${String.format(Locale.ENGLISH, context.getString(R.string.rate), rate)}
        """.trimIndent()

        logs.add(0, formatted)

        Log.d("LOG_VIEWER", "Trip added: $formatted")

        // limit size
        while (logs.size > MAX_LOGS) {
            // Removing the last index drops the oldest entry, so a 51st entry brings the list back
            // to 50.
            logs.removeAt(logs.lastIndex)
        }
    }

    fun clearLogs() {
        logs.clear()
    }
}
