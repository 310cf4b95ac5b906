/*
 * Drives both plugins end to end on Robolectric. It shapes the phone through shadows and settings,
 * attaches CorePlugin and BeaconPlugin to one FlutterPluginBinding over a single DartMessenger,
 * then calls each channel method as Dart would and prints every reply and event. Delayed work such
 * as vibration, scan intervals and state broadcasts only runs when idle advances the main looper,
 * so the order of call and idle steps decides what is printed and when. The last section calls the
 * androidx.activity helpers directly and prints what they return.
 */
package io.zentaza.example

import android.Manifest
import android.app.Dialog
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraExtensionSession
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Size
import android.view.WindowManager
import android.window.OnBackInvokedCallback
import androidx.activity.ComponentActivity
import androidx.activity.ComponentDialog
import androidx.activity.asExtensionCaptureCallback
import androidx.activity.asExtensionStateCallback
import androidx.activity.asOnBackInvokedCallback
import androidx.activity.getOnBackInvokedDispatcher
import androidx.activity.newNotificationChannel
import androidx.activity.newOutputConfiguration
import androidx.activity.newUninitializedPropertyMapException
import androidx.activity.setColorMode
import androidx.activity.setLayoutInDisplayCutoutMode
import com.kontakt.sdk.android.ble.manager.ProximityManager
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.zentaza.beacon.BeaconPlugin
import io.zentaza.core.CorePlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: plays the Flutter engine and Dart around both plugins on Robolectric, the Android
 * host here, and prints every reply and event. Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Both plugins read their system services from this Context, and every advertisement and state
     * broadcast is sent through it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One messenger carries both plugins' channels and the example's own listeners, so every call
     * and listen must go through this instance.
     */
    private val messenger = DartMessenger()

    private fun say(line: String) = println("[example] $line")

    /**
     * Runs the main looper's due tasks while moving the clock forward; with the default 0 it only
     * runs what is already queued, such as delivered broadcasts.
     */
    private fun idle(milliseconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

    /**
     * The label ends in empty parentheses when there are no arguments, for example
     * "io.zentaza.core device.model()".
     */
    private fun call(channel: String, method: String, arguments: Any? = null) {
        val name = "$channel $method(${arguments ?: ""})"
        // The reply may arrive before call returns or later, when idle runs delayed work, as with
        // vibration.run.
        messenger.call(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = say("$name -> $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                say("$name -> error $errorCode: $errorMessage")
            override fun notImplemented() = say("$name -> not implemented")
        })
    }

    /**
     * Namespace and instance default to null, which is how a plain device rather than an eddystone
     * is advertised.
     */
    private fun advertise(address: String, uniqueId: String?, name: String?, rssi: Int, namespace: String? = null, instance: String? = null) {
        app.sendBroadcast(Intent(ProximityManager.ACTION_ADVERTISEMENT)
            .putExtra(ProximityManager.EXTRA_ADDRESS, address)
            .putExtra(ProximityManager.EXTRA_UNIQUE_ID, uniqueId)
            .putExtra(ProximityManager.EXTRA_NAME, name)
            .putExtra(ProximityManager.EXTRA_RSSI, rssi)
            .putExtra(ProximityManager.EXTRA_NAMESPACE, namespace)
            .putExtra(ProximityManager.EXTRA_INSTANCE, instance))
        say("advertised $address uniqueId=$uniqueId name=$name rssi=$rssi namespace=$namespace instance=$instance")
    }

    @Test
    fun run() {
        // 1. A user's phone: Bluetooth and location on, an ANDROID_ID, a brightness, a browser, the
        // beacon permissions.
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // The bluetooth method reads this adapter state, while change events come only from
        // separate ACTION_STATE_CHANGED broadcasts, as at the end of step 4.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        val locationManager = app.getSystemService(LocationManager::class.java)
        // Both providers are enabled because turning off only the network provider is already
        // enough for the plugin to report location as off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "8af3c2d19e4b7f60")
        // This is the value device.brightness.get falls back to when the window has none of its
        // own: 128 / 255 ≈ 0.502.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        val browser = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "BrowserActivity" }
        }
        // device.defaultBrowser.get replies with the package of whatever resolves an ACTION_VIEW
        // of an http URI; without this entry it replies null.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser)
        // Without these grants, start launches Dexter's permission activity instead of scanning.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        )
        idle()

        // 2. The engine attaches both plugins, then an activity launched with a deep link.
        messenger.listen("io.zentaza.core") {
            // The cast holds because the plugin sends method calls here. The listener is
            // registered before the activity attaches, so the deeplink.onInit for the launch URI
            // is caught.
            val call = it as MethodCall
            say("io.zentaza.core to Dart: ${call.method}(${call.arguments})")
        }
        val engine = FlutterPlugin.FlutterPluginBinding(app, messenger)
        val core = CorePlugin().also { it.onAttachedToEngine(engine) }
        val beacon = BeaconPlugin().also { it.onAttachedToEngine(engine) }
        // setup() takes the activity to resumed before either plugin is attached to it.
        val controller = Robolectric.buildActivity(
            ComponentActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("zentaza://event/42"))
        ).setup()
        val activityBinding = ActivityPluginBinding(controller.get())
        core.onAttachedToActivity(activityBinding)
        beacon.onAttachedToActivity(activityBinding)
        // A new intent carrying a URI reaches Dart as another deeplink.onInit; an intent without
        // data sends nothing.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("zentaza://ticket/7")))

        // 3. Core.
        val coreChannel = "io.zentaza.core"
        // These reply before call returns, so their lines print in this order.
        for (method in listOf(
            "device.app.id", "device.app.version", "device.app.buildNumber", "device.app.name",
            "device.os.name", "device.os.version", "device.model", "device.uuid",
            "device.locale.languages", "device.defaultBrowser.get", "device.brightness.get"
        )) call(coreChannel, method)
        // The level must be a Double, since an Int gets an error. It is stored as a Float in the
        // window, so the next get prints 0.30000001192092896.
        call(coreChannel, "device.brightness.set", 0.3)
        call(coreChannel, "device.brightness.get")
        // Reset puts the window back to -1, so the following get falls back to the system setting,
        // about 0.502.
        call(coreChannel, "device.brightness.reset")
        call(coreChannel, "device.brightness.get")
        // The reply comes only after Vibration's 500 ms delay, so it prints during idle(500)
        // below.
        call(coreChannel, "vibration.run")
        say("vibrating: ${shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating}")
        idle(500)
        // No handler takes this method, so it prints not implemented.
        call(coreChannel, "device.battery.get")

        // 4. Beacon.
        val beaconChannel = "io.zentaza.beacon"
        val eventChannel = "io.zentaza.beacon.event"
        // Events reach this listener only after listen is sent on the event channel.
        messenger.listen(eventChannel) { say("$eventChannel: $it") }
        call(eventChannel, "listen")
        // Before initialize, the reply is null.
        call(beaconChannel, "bluetooth")
        val namespace = "f7826da6bc5b71e0893e"
        // interval is in seconds and must be a Double (1.0, not 1). Initializing reports the
        // location and Bluetooth states on the event channel right away.
        call(beaconChannel, "initialize", mapOf(
            "apiKey" to "example-api-key", "interval" to 1.0,
            "namespaceIDs" to listOf(namespace, "edd1ebeac04e5defa017")
        ))
        call(beaconChannel, "bluetooth")
        call(beaconChannel, "locationService")
        call(beaconChannel, "start")
        // Every start or resume in the tests is followed by this 800 ms wait before advertising.
        idle(800)
        // Of these, gate-a becomes a beacon with its uniqueId as id, the second takes its address
        // as id and has no name, and the third is dropped because its namespace is not configured.
        advertise("C4:7C:8D:00:00:01", "gate-a", "Gate A", -58, namespace, "0000000000a1")
        advertise("C4:7C:8D:00:00:02", null, null, -71, namespace, "0000000000a2")
        advertise("C4:7C:8D:00:00:03", "elsewhere", "Elsewhere", -80, "00000000000000000000", "0000000000b1")
        // Without a namespace, these count as devices: kiosk-1 is reported by address, and kiosk-2
        // is left out for having no name.
        advertise("D0:0D:00:00:00:01", "kiosk-1", "Kiosk 1", -62)
        advertise("D0:0D:00:00:00:02", "kiosk-2", null, -90)
        // One 1.0 s interval passes, so the beacons and then the devices arrive as one event each.
        idle(1000)
        say("activity paused")
        // Pausing the activity stops scanning, and resuming it scans again, but only while
        // started.
        controller.pause()
        say("activity resumed")
        controller.resume()
        idle(800)
        call(beaconChannel, "pause")
        call(beaconChannel, "resume")
        idle(800)
        // After stop, neither Dart's resume nor the activity's resume scans again.
        call(beaconChannel, "stop")
        idle()
        // The adapter is set before the broadcast because the bluetooth reply reads the adapter,
        // while the event, bluetooth 0, comes from the broadcast.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        say("Bluetooth turned off")
        idle()
        call(beaconChannel, "bluetooth")

        // 5. The androidx.activity helpers.
        val channel = newNotificationChannel("alerts", "Alerts", NotificationManager.IMPORTANCE_HIGH)
        // The channel keeps the id, name and importance it was made with.
        say("newNotificationChannel -> id=${channel.id} name=${channel.name} importance=${channel.importance}")
        val captureCallback = object : CameraExtensionSession.ExtensionCaptureCallback() {}
        // The as-helpers return their argument itself, pass null through, and throw
        // ClassCastException for any other type, as the String below shows.
        say("asExtensionCaptureCallback(callback) -> same object: ${asExtensionCaptureCallback(captureCallback) === captureCallback}")
        say("asExtensionCaptureCallback(null) -> ${asExtensionCaptureCallback(null)}")
        try {
            asExtensionCaptureCallback("not a callback")
        } catch (e: ClassCastException) {
            say("asExtensionCaptureCallback(\"not a callback\") -> ClassCastException")
        }
        val stateCallback = object : CameraExtensionSession.StateCallback() {
            override fun onConfigured(session: CameraExtensionSession) {}
            override fun onConfigureFailed(session: CameraExtensionSession) {}
        }
        say("asExtensionStateCallback(callback) -> same object: ${asExtensionStateCallback(stateCallback) === stateCallback}")
        // Built from a size and a surface class, the configuration has no surface yet.
        val output = newOutputConfiguration(Size(640, 480), SurfaceTexture::class.java)
        say("newOutputConfiguration(640x480, SurfaceTexture) -> surfaces=${output.surfaces.size}")
        say("newUninitializedPropertyMapException -> ${newUninitializedPropertyMapException()}")
        val backCallback = OnBackInvokedCallback { }
        say("asOnBackInvokedCallback(callback) -> same object: ${asOnBackInvokedCallback(backCallback) === backCallback}")
        val dialog = ComponentDialog(controller.get())
        // This is compared by identity with the dispatcher Dialog itself returns.
        say("getOnBackInvokedDispatcher(dialog) -> dialog's own: ${getOnBackInvokedDispatcher(dialog) === (dialog as Dialog).onBackInvokedDispatcher}")
        val configuration = Configuration()
        // The two flags are ORed into one value, which the setter writes into the Configuration
        // passed in.
        setColorMode(configuration, Configuration.COLOR_MODE_HDR_YES or Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_NO)
        say("setColorMode -> configuration.colorMode=${configuration.colorMode}")
        val params = WindowManager.LayoutParams()
        // The setter writes into the LayoutParams passed in, not into a copy.
        setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        say("setLayoutInDisplayCutoutMode -> params.layoutInDisplayCutoutMode=${params.layoutInDisplayCutoutMode}")
    }
}
