/*
 * Handles the server's version check result by updating Compose state, preferences and navigation
 * inside the given coroutine scope. When an update is needed it opens UpdateActivity, and a forced
 * update also closes this activity. An up-to-date reply either asks for tracking first or
 * registers the device and enables the app, and an error shows a snackbar. Every path resets
 * isVerifying.
 */
package com.fenrilin.driverpartner

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VersionCheckCallback(
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val isVerifying: MutableState<Boolean>,
    private val context: Context,
    private val verifier: LicenseVerifier,
    private val actualId: String,
    private val showTrackingDialog: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val enabled: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
) : LicenseVerifier.VersionCallback {
    override fun onUpdateRequired(
        latestVersion: Int,
        forceUpdate: Boolean,
        url: String,
        tracker: String
    ) {
        scope.launch {
            isVerifying.value = false
            // The tracker package is saved before leaving the screen, so later launches can read
            // it.
            prefs.edit().putString("tracker_package", tracker).apply()
            val intent = Intent(activity, UpdateActivity::class.java)
            intent.putExtra("update_url", url)
            activity.startActivity(intent)
            // Only a forced update closes this activity, and otherwise Back returns to it.
            if (forceUpdate) activity.finish()
        }
    }

    override fun onUpToDate(tracker: String) {
        scope.launch {
            prefs.edit().putString("tracker_package", tracker).apply()
            // The tracking dialog appears only when a tracker is set and tracking has not yet
            // happened today, so a blank tracker goes straight to registration.
            if (tracker.isNotBlank() && !activity.isTrackedToday(context)){
                isVerifying.value = false
                showTrackingDialog.value = true
            }else {
                // The verification result is only logged, and the app is enabled below without
                // waiting for it.
                verifier.verifyDevice(name.value, actualId, object : LicenseVerifier.LicenseCallback {
                    override fun onResult(valid: Boolean) {
                        Log.d("DP_API", "Registration record created.")
                    }
                    override fun onError(error: String) {
                        Log.e("DP_API", "Registration record failed: $error")
                    }
                })
                isVerifying.value = false
                prefs.edit().putString("saved_name", name.value).apply()
                enabled.value = true
                prefs.edit().putBoolean("enabled", true).apply()

                // The location service starts only if fine location is granted; without it the app
                // is still enabled, but no service starts here.
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    activity.startService(Intent(activity, LocationService::class.java))
                }
            }
        }
    }

    override fun onError(error: String) {
        scope.launch {
            isVerifying.value = false
            // showSnackbar suspends until the snackbar is dismissed, so it has to run inside the
            // launched coroutine.
            snackbarHostState.showSnackbar(context.getString(R.string.server_error, error))
        }
    }
}
