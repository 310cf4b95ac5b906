/*
 * Registers a broadcast receiver. checkNotNull throws IllegalStateException on a null context or
 * receiver and smart-casts both to non-null, and on Android 13 (API 33) and later the receiver is
 * registered as exported, so other apps' broadcasts can reach it.
 */
package com.kontakt.sdk.android.common.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build

class BroadcastReceiverUtils {
    companion object {
        @JvmStatic
        fun registerReceiver(context: Context?, receiver: BroadcastReceiver?, intentFilter: IntentFilter) {
            checkNotNull(context)
            checkNotNull(receiver)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    receiver,
                    intentFilter,
                    Context.RECEIVER_EXPORTED
                )
            } else {
                context.registerReceiver(
                    receiver,
                    intentFilter
                )
            }
        }
    }
}
