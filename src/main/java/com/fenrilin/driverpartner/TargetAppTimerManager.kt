/*
 * Launches a tracker app whose package is stored in the "app_data" preferences, then checks for 60
 * seconds that the user stays in it, with a draggable timer pill laid over the screen. On each
 * tick, the countdown reads the foreground package from DriverAccessibilityService. It fails the
 * run if the user spends too long elsewhere, and otherwise refreshes the pill. The isMonitoring
 * flag is shared by the countdown and cancelTracking, and it decides which of them may still act.
 * Each result goes to a TimerCallback. On success, the date is saved and the user is brought back
 * to this app.
 */
package com.fenrilin.driverpartner

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import java.util.Locale

/**
 * The context must be able to start activities and show overlays. When it is
 * DriverAccessibilityService, both the widget and the dialog use the accessibility overlay window
 * type.
 */
class TargetAppTimerManager(private val context: Context) {

    private var windowManager: WindowManager? = null
    private var trackingView: View? = null
    private var txtTrackingTimer: TextView? = null
    
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set only once the target app has launched, and cleared by onFinish or cancelTracking. While
     * it is false, ticks return early and cancelTracking does nothing, so a second cancel has no
     * effect.
     */
    private var isMonitoring = false
    
    fun isMonitoring(): Boolean = isMonitoring

    /**
     * An unset key gives an empty string, which launchAndTrackApp treats as no tracker assigned.
     */
    fun getTargetPackageName(): String {
        val prefs = context.getSharedPreferences("app_data", Context.MODE_PRIVATE)
        return prefs.getString("tracker_package", "") ?: ""
    }

    /**
     * onCancelled arrives at once when the launch fails, but two seconds later after a cancel
     * during monitoring. onSuccess always comes two seconds after the countdown ends.
     */
    interface TimerCallback {
        fun onSuccess()
        fun onTick(secondsRemaining: Long)
        fun onCancelled(reason: String)
    }

    /**
     * isMonitoring must be true before the countdown starts, because every tick returns early
     * while it is false. With no launch intent, no widget or timer is created, the store dialog is
     * offered, and the caller is cancelled straight away.
     */
    fun launchAndTrackApp(callback: TimerCallback) {
        val targetPackage = getTargetPackageName()
        if (targetPackage.isBlank()) {
            android.util.Log.e("DP_TRACK", "Launch aborted: No tracker package assigned.")
            callback.onCancelled(context.getString(R.string.no_tracker_error))
            return
        }

        val pm = context.packageManager
        val launchIntent = pm.getLaunchIntentForPackage(targetPackage)

        if (launchIntent != null) {
            context.startActivity(launchIntent)
            isMonitoring = true
            createTrackingWidget()
            startCountdown(callback)
        } else {
            showDownloadDialog()
            callback.onCancelled(context.getString(R.string.app_not_installed))
        }
    }

    /**
     * One inflated view is reused across runs. It is inflated only the first time, and it is added
     * to the window manager only when it has no window token; otherwise it is just shown again.
     * Errors are logged and swallowed, so the countdown still runs without an overlay.
     */
    private fun createTrackingWidget() {
        try {
            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            if (trackingView == null) {
                trackingView = LayoutInflater.from(context).inflate(R.layout.floating_widget, null)
                
                // Hide existing bubbles
                trackingView?.findViewById<View>(R.id.txt_fare)?.visibility = View.GONE
                trackingView?.findViewById<View>(R.id.txt_km)?.visibility = View.GONE
                trackingView?.findViewById<View>(R.id.txt_rate)?.visibility = View.GONE
                
                txtTrackingTimer = trackingView?.findViewById(R.id.txt_timer)
                txtTrackingTimer?.visibility = View.VISIBLE // Show only timer
            }

            // Uses the accessibility overlay when the service is the host. Otherwise it uses the
            // app overlay type on Android O and later, and the older phone type below that.
            val layoutFlag = if (context is DriverAccessibilityService) {
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }

            // Not focusable, so key input and the keyboard stay with the target app underneath.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
            )

            params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // The pill starts 100 px below the top edge. Only y changes when it is dragged, so it
            // stays centred horizontally.
            params.y = 100

            // --- MOVEMENT LOGIC ---
            trackingView?.setOnTouchListener(object : View.OnTouchListener {
                private var initialY: Int = 0
                private var initialTouchY: Float = 0f

                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    if (event == null) return false
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            initialY = params.y
                            initialTouchY = event.rawY
                            return true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            params.y = initialY + (event.rawY - initialTouchY).toInt()
                            windowManager?.updateViewLayout(trackingView, params)
                            return true
                        }
                    }
                    // Other actions, ACTION_UP included, are not consumed.
                    return false
                }
            })

            if (trackingView?.windowToken == null) {
                windowManager?.addView(trackingView, params)
            } else {
                trackingView?.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            android.util.Log.e("DP_TRACK", "💥 Tracking Widget Error: ${e.message}")
        }
    }

    /**
     * Works on the view's thread through post. If the view was never inflated, nothing is posted.
     * A null value ends the run by removing the widget instead of updating it.
     */
    private fun updateTimerDisplay(seconds: Long?) {
        trackingView?.post {
            if (seconds != null) {
                // Locale.ENGLISH keeps the digits Western whatever the app language is. The
                // string's placeholder receives the seconds as a Long.
                txtTrackingTimer?.text = String.format(Locale.ENGLISH, context.getString(R.string.wait_timer), seconds)
                txtTrackingTimer?.setTextColor(Color.parseColor("#00FF00")) // Green
                trackingView?.visibility = View.VISIBLE
            } else {
                removeTrackingWidget()
            }
        }
    }

    /**
     * Hides the view first, then detaches it only if it is attached, since removeView on a
     * detached view throws. The view object is kept for the next run.
     */
    private fun removeTrackingWidget() {
        try {
            trackingView?.visibility = View.GONE
            if (trackingView?.windowToken != null) {
                windowManager?.removeView(trackingView)
            }
        } catch (e: Exception) {
            android.util.Log.e("DP_TRACK", "❌ Remove error: ${e.message}")
        }
    }

    /**
     * Yes opens the store page for the saved tracker package; No only dismisses the dialog.
     */
    private fun showDownloadDialog() {
        val dialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.app_not_installed))
            .setMessage(context.getString(R.string.app_not_installed_msg))
            .setPositiveButton(context.getString(R.string.yes)) { _, _ -> openPlayStore() }
            .setNegativeButton(context.getString(R.string.no), null)
            .create()
        // A service has no activity window to attach a dialog to, so the accessibility service
        // shows it as its own overlay, like the tracking widget.
        if (context is DriverAccessibilityService) {
            dialog.window?.setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY)
        }
        dialog.show()
    }

    /**
     * Tries the Play Store app link first. If starting it throws, for example because nothing
     * handles market links, it falls back to the web store URL. NEW_TASK is needed because the
     * context may be a service.
     */
    private fun openPlayStore() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${getTargetPackageName()}"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${getTargetPackageName()}"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Cancels any earlier timer first, so two countdowns never drive the same widget and callback.
     */
    private fun startCountdown(callback: TimerCallback) {
        countDownTimer?.cancel()
        // Runs for 60 s in total and ticks once per second.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (!isMonitoring) return

                // For example, 44000 ms left gives secondsLeft 44 and elapsed 16, which is past
                // the 15 s grace period.
                val secondsLeft = millisUntilFinished / 1000
                val elapsed = 60 - secondsLeft
                // The foreground package as last recorded by the service. After the grace period,
                // a null value counts as being in the wrong app.
                val currentActive = DriverAccessibilityService.getActivePackageName()

                // After the first 15s, being in any app other than the target or a launcher -> Auto Fail
                if (elapsed > 15 && currentActive != getTargetPackageName()) {
                    // The launcher names are matched case-insensitively anywhere in the package
                    // name.
                    if (currentActive == null || (!currentActive.contains("launcher", true) && !currentActive.contains("trebuchet", true))) {
                        android.util.Log.d("DP_TRACK", "🛑 Auto-Cancelling: User in wrong app: $currentActive")
                        cancelTracking(context.getString(R.string.left_app_reason), callback)
                        return
                    }
                }

                // The pill is hidden directly only when elapsed is 3 to 15 s and this app is in
                // front. Otherwise it is refreshed and shown.
                if (currentActive == context.packageName && elapsed <= 15 && elapsed > 2) {
                    // Hide widget while our own app is in front
                    trackingView?.visibility = View.GONE
                } else {
                    updateTimerDisplay(secondsLeft)
                }
                // The caller gets every tick that survives the checks, including ticks while the
                // pill is hidden, but none after a cancel.
                callback.onTick(secondsLeft)
            }

            // Shows the success text at once. Two seconds later it removes the widget, shows a
            // toast, brings this app to the front, and only then calls onSuccess.
            override fun onFinish() {
                isMonitoring = false
                txtTrackingTimer?.text = context.getString(R.string.success)
                txtTrackingTimer?.setTextColor(Color.GREEN)
                
                Handler(Looper.getMainLooper()).postDelayed({
                    updateTimerDisplay(null) // Close widget
                    android.util.Log.d("DP_TRACK", "Showing Success Toast")
                    Toast.makeText(context, context.getString(R.string.track_success_toast), Toast.LENGTH_LONG).show()
                    
                    // RETURN TO APP
                    try {
                        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                        if (intent != null) {
                            // REORDER_TO_FRONT brings an existing launch activity forward instead
                            // of stacking a new one. NEW_TASK allows the start from a non-activity
                            // context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            context.startActivity(intent)
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("DP_TRACK", "Failed to return to app: ${e.message}")
                    }

                    callback.onSuccess()
                }, 2000)
                
                // Save last track date
                val prefs = context.getSharedPreferences("app_data", Context.MODE_PRIVATE)
                // Saved in local time as yyyy-MM-dd, right away rather than after the 2 s delay.
                val todayStr = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(java.util.Date())
                prefs.edit().putString("last_track_date", todayStr).apply()
            }
        }
        countDownTimer?.start()
    }

    /**
     * When not monitoring, this only logs, and the callback, which may be null, is never called.
     * Otherwise it stops the timer at once and shows the failed text. Two seconds later it removes
     * the widget, shows a toast and reports the reason.
     */
    fun cancelTracking(reason: String, callback: TimerCallback?) {
        android.util.Log.d("DP_TRACK", "⚠️ cancelTracking called: $reason, monitoring=$isMonitoring")
        if (isMonitoring) {
            isMonitoring = false
            countDownTimer?.cancel()
            trackingView?.post {
                txtTrackingTimer?.text = context.getString(R.string.failed)
                txtTrackingTimer?.setTextColor(Color.RED)
                trackingView?.visibility = View.VISIBLE
                android.util.Log.d("DP_TRACK", "UI: Set FAILED text and visible")
            }
            
            Handler(Looper.getMainLooper()).postDelayed({
                removeTrackingWidget()
                android.util.Log.d("DP_TRACK", "Showing Failure Toast")
                Toast.makeText(context, context.getString(R.string.track_fail_toast), Toast.LENGTH_LONG).show()
                callback?.onCancelled(reason)
            }, 2000)
        }
    }
}
