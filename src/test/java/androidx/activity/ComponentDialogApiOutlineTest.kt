/*
 * Checks the androidx.activity helpers in three groups. Constructors must return objects carrying
 * the given values. Cast helpers must return their argument itself, pass null, and throw
 * ClassCastException for a wrong type. Setters must write into the object passed in. Robolectric
 * supplies the framework classes, and a real ComponentActivity hosts the dialog.
 */
package androidx.activity

import android.app.Dialog
import android.app.NotificationManager
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraExtensionSession
import android.util.Size
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComponentDialogApiOutlineTest {
    @Test
    fun constructorsMakeWhatTheyName() {
        val channel = newNotificationChannel("alerts", "Alerts", NotificationManager.IMPORTANCE_HIGH)
        assertEquals(listOf("alerts", "Alerts", NotificationManager.IMPORTANCE_HIGH), listOf(channel.id, channel.name, channel.importance))
        // Made from a size and a surface class, the output configuration has no surface yet.
        assertNull(newOutputConfiguration(Size(640, 480), SurfaceTexture::class.java).surface)
        // Exact classes are compared, so a subclass would fail.
        assertEquals(InspectionCompanion.UninitializedPropertyMapException::class.java, newUninitializedPropertyMapException().javaClass)
        val dialog = ComponentDialog(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        // The check is by identity, so a wrapper around Dialog's own dispatcher would fail.
        assertSame((dialog as Dialog).onBackInvokedDispatcher, getOnBackInvokedDispatcher(dialog))
    }

    @Test
    fun castsPassNullAndRejectOtherTypes() {
        val capture = object : CameraExtensionSession.ExtensionCaptureCallback() {}
        val state = object : CameraExtensionSession.StateCallback() {
            override fun onConfigured(session: CameraExtensionSession) {}
            override fun onConfigureFailed(session: CameraExtensionSession) {}
        }
        val back = OnBackInvokedCallback { }
        // assertSame checks identity, so a helper that wrapped its argument would fail.
        assertSame(capture, asExtensionCaptureCallback(capture))
        assertSame(state, asExtensionStateCallback(state))
        assertSame(back, asOnBackInvokedCallback(back))
        assertNull(asExtensionCaptureCallback(null))
        assertNull(asExtensionStateCallback(null))
        assertNull(asOnBackInvokedCallback(null))
        // Each helper is handed an object of one of the other callback types.
        assertThrows(ClassCastException::class.java) { asExtensionCaptureCallback(state) }
        assertThrows(ClassCastException::class.java) { asExtensionStateCallback(capture) }
        assertThrows(ClassCastException::class.java) { asOnBackInvokedCallback(capture) }
    }

    @Test
    fun settersChangeTheCallersObject() {
        val configuration = Configuration()
        setColorMode(configuration, Configuration.COLOR_MODE_HDR_YES)
        // colorMode is read from the same instance that was passed in, so a setter that changed
        // only a copy would fail.
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode)
        val params = WindowManager.LayoutParams()
        setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode)
    }
}
