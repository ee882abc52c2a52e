/*
 * Shows timer results as toasts: a long one on success, and a short one on cancellation that
 * includes the reason. Ticks show nothing.
 */
package com.fenrilin.driverpartner

import android.content.Context
import android.widget.Toast

class TrackingToastCallback(
    private val context: Context
) : TargetAppTimerManager.TimerCallback {

    override fun onTick(secondsRemaining: Long) {
    }

    override fun onSuccess() {
        Toast.makeText(
            context,
            context.getString(R.string.track_success_toast),
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onCancelled(reason: String) {
        // The reason is passed as the format argument of track_fail_reason.
        Toast.makeText(
            context,
            context.getString(R.string.track_fail_reason, reason),
            Toast.LENGTH_SHORT
        ).show()
    }
}
