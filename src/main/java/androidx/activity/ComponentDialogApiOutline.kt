/*
 * Exposes single platform calls as top-level functions: two constructors, an exception factory,
 * three nullable casts, one property read and two property writes. They share no state and need no
 * call order.
 */
package androidx.activity

import android.app.NotificationChannel
import android.content.res.Configuration
import android.hardware.camera2.CameraExtensionSession
import android.hardware.camera2.params.OutputConfiguration
import android.util.Size
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

fun newNotificationChannel(
  id: String,
  name: CharSequence,
  importance: Int
) = NotificationChannel(id, name, importance)

/**
 * A null argument gives null, while a non-null value of another type throws ClassCastException
 * instead of returning null. The same holds for the casts below.
 */
fun asExtensionCaptureCallback(any: Any?) = any as CameraExtensionSession.ExtensionCaptureCallback?

fun asExtensionStateCallback(any: Any?) = any as CameraExtensionSession.StateCallback?

fun newOutputConfiguration(size: Size, klass: Class<*>) = OutputConfiguration(size, klass)

fun newUninitializedPropertyMapException() = InspectionCompanion.UninitializedPropertyMapException()

fun asOnBackInvokedCallback(any: Any?) = any as OnBackInvokedCallback?

fun getOnBackInvokedDispatcher(componentDialog: ComponentDialog): OnBackInvokedDispatcher =
  componentDialog.onBackInvokedDispatcher

/**
 * Changes the caller's Configuration in place and returns nothing.
 */
fun setColorMode(configuration: Configuration, colorMode: Int) {
  configuration.colorMode = colorMode
}

/**
 * Also mutates the passed LayoutParams in place and returns nothing.
 */
fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
  params.layoutInDisplayCutoutMode = mode
}
