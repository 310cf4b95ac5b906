/*
 * Gives one fixed-length vibration and reports when it has ended. It uses VibrationEffect from API
 * 26 on and the deprecated millisecond vibrate below that.
 */
package io.zentaza.core.vibration

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.content.ContextCompat

class Vibration {
    companion object {
        /**
         * Serves as both the vibration length and the callback delay, so the two always match.
         */
        private const val DURATION_MS = 500L

        /**
         * Vibrates once through the platform vibrator and calls onComplete on the main thread once
         * the vibration is over.
         */
        fun run(context: Context, onComplete: () -> Unit) {
            // The !! throws NullPointerException where no vibrator service exists.
            val vibrator = ContextCompat.getSystemService(context, Vibrator::class.java)!!

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE)
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(DURATION_MS)
            }

            // The vibrator reports no end of a one-shot vibration, so the callback waits out its
            // duration.
            Handler(Looper.getMainLooper()).postDelayed(onComplete, DURATION_MS)
        }
    }
}
