/*
 * Tests that registerReceiver hooks a receiver up so the application's broadcasts reach it, and
 * that it throws IllegalStateException for a null context or receiver. Both tests use the
 * Robolectric application and one custom action.
 */
package com.kontakt.sdk.android.common.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BroadcastReceiverUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val filter = IntentFilter("io.zentaza.TEST")

    @Test
    fun registeredReceiverGetsTheBroadcast() {
        val received = mutableListOf<String?>()
        BroadcastReceiverUtils.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent.action)
            }
        }, filter)
        app.sendBroadcast(Intent("io.zentaza.TEST"))
        // Broadcasts are delivered on the main looper, so it must be idled before the list holds
        // the action.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("io.zentaza.TEST"), received)
    }

    @Test
    fun nullContextOrReceiverThrows() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {}
        }
        // Each argument is made null on its own, while the filter stays valid in both cases.
        assertThrows(IllegalStateException::class.java) { BroadcastReceiverUtils.registerReceiver(null, receiver, filter) }
        assertThrows(IllegalStateException::class.java) { BroadcastReceiverUtils.registerReceiver(app, null, filter) }
    }
}
