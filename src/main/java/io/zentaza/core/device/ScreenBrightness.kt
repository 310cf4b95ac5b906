/*
 * Reads and writes the activity window's brightness override. A window value below zero means the
 * system setting is in use. In that case the read falls back to the system setting divided by a
 * maximum found by reflection on PowerManager, or 255. Set writes a value into the window
 * attributes, and reset writes -1.
 */
package io.zentaza.core.device

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import kotlin.math.sign

class ScreenBrightness {
    companion object {
        fun getScreenBrightness(activity: Activity): Float? {
            val layoutParams = activity.window.attributes
            // A negative value here means no override is set on this window.
            var brightness = layoutParams.screenBrightness

            // A negative window brightness means the system setting is in use
            if (sign(brightness) == -1f) {
                try {
                    brightness = getSystemBrightness(activity)
                } catch (e: Settings.SettingNotFoundException) {
                    // A missing system setting is reported as null instead of a value.
                    return null
                }
            }

            return brightness
        }

        fun setScreenBrightness(activity: Activity, value: Float): Boolean {
            try {
                val layoutParams = activity.window.attributes
                layoutParams.screenBrightness = value
                // Reassigning the attributes to the window applies the change; mutating the object
                // alone does not.
                activity.window.attributes = layoutParams

                return true
            } catch (e: Exception) {
                return false
            }
        }

        fun resetScreenBrightness(activity: Activity): Boolean {
            // -1 means no override, returning the window to the system brightness.
            return setScreenBrightness(activity, -1f)
        }

        private fun getMaximumBrightness(context: Context): Float {
            try {
                // Stays 255 if no matching field is found.
                var value = 255F
                val powerManager =
                    context.getSystemService(Context.POWER_SERVICE) as PowerManager?
                        ?: throw ClassNotFoundException()

                val powerManagerClass: Class<*> = powerManager.javaClass
                val fields = powerManagerClass.declaredFields

                for (field in fields) {
                    // The first declared field with this name has its int value read through
                    // reflection and used as the maximum.
                    if (field.name == "BRIGHTNESS_ON") {
                        field.isAccessible = true
                        value = (field[powerManager] as Int).toFloat()
                        break
                    }
                }

                return value
            } catch (e: Exception) {
                return 255F
            }
        }

        private fun getSystemBrightness(context: Context): Float {
            // With a setting of 128 and a maximum of 255, this returns about 0.502.
            return Settings.System.getInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS
            ) / getMaximumBrightness(context)
        }
    }
}
