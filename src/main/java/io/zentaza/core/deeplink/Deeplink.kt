/*
 * Sends an intent's URI string to Dart as "deeplink.onInit". Nothing is sent when the intent, its
 * data or the channel is null.
 */
package io.zentaza.core.deeplink

import android.content.Intent
import io.flutter.plugin.common.MethodChannel

class Deeplink {
    companion object {
        fun onInit(intent: Intent?, methodChannel: MethodChannel?) {
            if (intent != null) {
                val data = intent.data

                if (data != null) {
                    val url = data.toString()

                    methodChannel?.invokeMethod("deeplink.onInit", url)
                }
            }
        }
    }
}
