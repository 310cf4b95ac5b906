/*
 * Tests CorePlugin through its method channel, with the plugin on the engine from construction and
 * an activity attached only where a test needs one. Each test shapes the device through
 * Robolectric shadows and settings, then checks the exact Reply Dart gets. The vibration and deep
 * link tests also check what arrives later or without being asked for.
 */
package io.zentaza.core

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import androidx.activity.ComponentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.zentaza.Dart
import io.zentaza.Dart.Reply
import io.zentaza.beacon.BeaconPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CorePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dart = Dart()
    private val plugin = CorePlugin().also {
        it.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, dart.messenger))
    }

    private fun call(method: String, arguments: Any? = null) = dart.call("io.zentaza.core", method, arguments)

    /**
     * setup() resumes the activity before the plugin sees it, so the launch intent is already
     * there when the plugin attaches.
     */
    private fun attachActivity(intent: Intent = Intent()) =
        Robolectric.buildActivity(ComponentActivity::class.java, intent).setup().also {
            plugin.onAttachedToActivity(ActivityPluginBinding(it.get()))
        }

    @Test
    fun appAndDeviceFacts() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "8af3c2d19e4b7f60")
        // Only each tag's language is kept, so fr-CA and en-GB give fr and en.
        LocaleList.setDefault(LocaleList.forLanguageTags("fr-CA,en-GB"))

        assertEquals(Reply("success", "io.zentaza.zentaza_app"), call("device.app.id"))
        assertEquals(Reply("success", "1.0.0"), call("device.app.version"))
        assertEquals(Reply("success", "1"), call("device.app.buildNumber"))
        assertEquals(Reply("success", "Zentaza"), call("device.app.name"))
        assertEquals(Reply("success", "android"), call("device.os.name"))
        assertEquals(Reply("success", Build.VERSION.RELEASE), call("device.os.version"))
        assertEquals(Reply("success", "8af3c2d19e4b7f60"), call("device.uuid"))
        assertEquals(Reply("success", listOf("fr", "en")), call("device.locale.languages"))
    }

    @Test
    fun modelNamesTheManufacturerOnce() {
        // The manufacturer is uppercased and put in front of the model unless the model already
        // starts with it. If it does, the whole string is uppercased instead. The check is
        // case-sensitive, so a lowercase manufacturer is put in front again.
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Pixel 7")
        assertEquals(Reply("success", "GOOGLE Pixel 7"), call("device.model"))
        ShadowBuild.setModel("Google Pixel 7")
        assertEquals(Reply("success", "GOOGLE PIXEL 7"), call("device.model"))
        ShadowBuild.setManufacturer("google")
        assertEquals(Reply("success", "GOOGLE Google Pixel 7"), call("device.model"))
    }

    @Test
    fun defaultBrowserIsThePackageThatOpensHttpLinks() {
        // With nothing registered for an http ACTION_VIEW, the reply is null rather than an error.
        assertEquals(Reply("success", null), call("device.defaultBrowser.get"))
        val browser = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser)
        assertEquals(Reply("success", "org.example.browser"), call("device.defaultBrowser.get"))
    }

    @Test
    fun brightnessIsSetAndResetOnTheActivityWindow() {
        val activity = attachActivity().get()
        assertEquals(Reply("success", true), call("device.brightness.set", 0.3))
        // The level is stored as a Float, so get replies 0.3f widened to Double, not 0.3.
        assertEquals(0.3f, activity.window.attributes.screenBrightness)
        assertEquals(Reply("success", 0.3f.toDouble()), call("device.brightness.get"))
        assertEquals(Reply("success", true), call("device.brightness.reset"))
        // Reset writes -1 back into the window attributes.
        assertEquals(-1f, activity.window.attributes.screenBrightness)
    }

    @Test
    fun brightnessFallsBackToTheSystemSettingAndNeedsAnActivity() {
        // Without an activity, get replies null, while set and reset reply false rather than an
        // error.
        assertEquals(Reply("success", null), call("device.brightness.get"))
        assertEquals(Reply("success", false), call("device.brightness.set", 0.3))
        assertEquals(Reply("success", false), call("device.brightness.reset"))

        attachActivity()
        // With an activity but no window level and no system setting, get still replies null.
        assertEquals(Reply("success", null), call("device.brightness.get"))
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
        // The system value is scaled into 0..1: 51 / 255 = 0.2.
        assertEquals(Reply("success", (51 / 255f).toDouble()), call("device.brightness.get"))
        // The level must be a Double, so an Int gets an error.
        assertEquals("error", call("device.brightness.set", 1)?.kind)
    }

    @Test
    fun vibrationRepliesWhenTheVibrationIsOver() {
        // The result is null because the reply is sent only when the vibration ends, not while the
        // call runs.
        assertNull(call("vibration.run"))
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        // One millisecond short of the vibration's length, no reply has arrived; the last
        // millisecond delivers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(vibrator.milliseconds - 1))
        assertEquals(listOf<Reply>(), dart.replies)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf(Reply("success", null)), dart.replies)
    }

    @Test
    fun deepLinksOfTheLaunchIntentAndOfNewIntentsReachDart() {
        val sent = dart.received("io.zentaza.core")
        val controller = attachActivity(Intent(Intent.ACTION_VIEW, Uri.parse("zentaza://event/42")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zentaza://ticket/7")))
        // An intent without data sends nothing, so only three URIs are expected.
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        // A rotation recreates the activity, and the engine reattaches the plugin to the new one.
        plugin.onDetachedFromActivityForConfigChanges()
        // This launch intent has no data, so only the new intent below adds a URI.
        val rotated = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(rotated.get()))
        rotated.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zentaza://seat/3")))

        assertEquals(
            listOf("zentaza://event/42", "zentaza://ticket/7", "zentaza://seat/3"),
            sent.map { (it as MethodCall).also { call -> assertEquals("deeplink.onInit", call.method) }.arguments }
        )
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // A second plugin on the same messenger must not answer core method names, nor core answer
        // beacon ones.
        BeaconPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, dart.messenger))
        assertEquals(Reply("notImplemented"), call("device.battery.get"))
        assertEquals(Reply("notImplemented"), dart.call("io.zentaza.beacon", "device.app.id"))
    }
}
