package com.fenrilin.driverpartner

import android.content.Context
import android.os.Build
import android.util.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Both requests run asynchronously, and every callback is invoked on an OkHttp worker thread, not
 * the main thread.
 */
class LicenseVerifier {

    private val client = OkHttpClient()

    companion object {
        private val API_URL: String get() = System.getProperty("driverpartner.api.url", "https://driverpartner-api.example")
    }

    interface LicenseCallback {
        fun onResult(valid: Boolean)
        fun onError(error: String)
    }

    interface VersionCallback {
        fun onUpToDate(tracker: String)
        fun onUpdateRequired(latestVersion: Int, forceUpdate: Boolean, url: String, tracker: String)
        fun onError(error: String)
    }

    /**
     * Each request reports exactly one of onUpToDate, onUpdateRequired or onError, unless a
     * callback method itself throws.
     */
    fun checkVersion(context: Context, callback: VersionCallback) {
        val request = Request.Builder()
            .url("$API_URL/version")
            .get()
            .build()

        Log.d("DP_API", "Checking version: $API_URL/version")

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("DP_API", "Version check network failure: ${e.message}")
                callback.onError(e.message ?: "Unknown error")
            }

            override fun onResponse(call: Call, response: Response) {
                // Everything below runs inside this try, so malformed JSON, a failed package
                // lookup, or an exception thrown by the callback itself is reported through
                // onError.
                try {
                    // The body can be read only once, so it is kept as a string for both logging
                    // and parsing. A missing body becomes an empty string, which then fails to
                    // parse.
                    val bodyStr = response.body?.string() ?: ""
                    Log.d("DP_API", "Version check response (${response.code}): $bodyStr")
                    
                    if (response.isSuccessful) {
                        val json = JSONObject(bodyStr)
                        
                        // A successful response without latestVersion is treated as up to date,
                        // and the tracker is still passed on.
                        if (json.has("latestVersion")) {
                            val latestVersion = json.getInt("latestVersion")
                            // Missing optional fields default to no forced update and an empty
                            // download URL or tracker.
                            val forceUpdate = json.optBoolean("forceUpdate", false)
                            val downloadUrl = json.optString("url", "")
                            val tracker = json.optString("tracker", "")

                            // Current installed version from PackageManager
                            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                            val currentVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                // toInt keeps only the low 32 bits of longVersionCode, so the
                                // comparison below works on versionCode alone.
                                packageInfo.longVersionCode.toInt()
                            } else {
                                @Suppress("DEPRECATION")
                                packageInfo.versionCode
                            }

                            Log.d("DP_API", "--- VERSION INFO ---")
                            Log.d("DP_API", "Current Version: $currentVersion")
                            Log.d("DP_API", "Latest Version: $latestVersion")
                            Log.d("DP_API", "Force Update: $forceUpdate")
                            Log.d("DP_API", "Download URL: $downloadUrl")
                            Log.d("DP_API", "Tracker App: $tracker")
                            Log.d("DP_API", "--------------------")

                            // Only a strictly newer server version triggers an update. An equal or
                            // older one counts as up to date.
                            if (latestVersion > currentVersion) {
                                Log.w("DP_API", "Update required!")
                                callback.onUpdateRequired(latestVersion, forceUpdate, downloadUrl, tracker)
                            } else {
                                Log.d("DP_API", "App is up to date.")
                                callback.onUpToDate(tracker)
                            }
                        } else {
                            val tracker = json.optString("tracker", "")
                            Log.w("DP_API", "No version info in response. Tracker: $tracker")
                            callback.onUpToDate(tracker)
                        }
                    } else {
                        // Non-2xx responses are reported with the status code only, and their body
                        // is not parsed.
                        callback.onError("HTTP ${response.code}")
                    }
                } catch (e: Exception) {
                    Log.e("DP_API", "Version check parse error: ${e.message}")
                    callback.onError(e.message ?: "Parse error")
                }
            }
        })
    }

    fun verifyDevice(username: String, deviceName: String, callback: LicenseCallback) {
        val json = JSONObject().apply {
            put("username", username)
            put("device_name", deviceName)
        }

        val body = json.toString()
            .toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("$API_URL/devices")
            .post(body)
            .build()

        Log.d("DP_API", "Verifying device: $username on $deviceName")

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("DP_API", "Verify device network failure: ${e.message}")
                callback.onError(e.message ?: "Unknown error")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val bodyStr = response.body?.string() ?: ""
                    Log.d("DP_API", "Verify device response (${response.code}): $bodyStr")
                    
                    if (response.isSuccessful) {
                        val json = JSONObject(bodyStr)
                        // A missing or non-boolean success field is reported as an invalid result
                        // through onResult(false), not as an error.
                        val valid = json.optBoolean("success", false)
                        Log.d("DP_API", "Registration status: $valid")
                        callback.onResult(valid)
                    } else {
                        callback.onError("HTTP ${response.code}")
                    }
                } catch (e: Exception) {
                    Log.e("DP_API", "Verify device parse error: ${e.message}")
                    callback.onError(e.message ?: "Parse error")
                }
            }
        })
    }
}
