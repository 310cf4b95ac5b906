/*
 * Tests BeaconPlugin through its method channel and its event channel on Robolectric. Each test
 * starts with Bluetooth on, both location providers on and the plugin attached to the engine;
 * permissions and an activity are added per test. Advertisements are ProximityManager broadcasts
 * and the main looper is advanced by hand, so an event shows up only after the matching idle. Each
 * event is a map with one key: bluetooth, locationService, beacons or devices.
 */
package io.zentaza.beacon

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import com.karumi.dexter.DexterActivity
import com.kontakt.sdk.android.ble.manager.ProximityManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.zentaza.Dart
import io.zentaza.Dart.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BeaconPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dart = Dart()
    /**
     * This listener exists from construction, before the plugin attaches, so no event is missed.
     */
    private val events = dart.received("io.zentaza.beacon.event")
    private val namespace = "f7826da6bc5b71e0893e"
    private val plugin = BeaconPlugin()

    @Before
    fun phone() {
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setState(BluetoothAdapter.STATE_ON)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, dart.messenger))
    }

    private fun call(method: String, arguments: Any? = null) = dart.call("io.zentaza.beacon", method, arguments)

    private fun listen() = dart.call("io.zentaza.beacon.event", "listen")

    /**
     * interval defaults to a Double; one test passes an Int on purpose to get an error.
     */
    private fun initialize(interval: Any = 1.0) =
        call("initialize", mapOf("apiKey" to "key", "interval" to interval, "namespaceIDs" to listOf(namespace)))

    private fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT
    )

    private fun idle(milliseconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

    private fun advertise(address: String, uniqueId: String?, name: String?, namespace: String? = null) {
        app.sendBroadcast(Intent(ProximityManager.ACTION_ADVERTISEMENT)
            .putExtra(ProximityManager.EXTRA_ADDRESS, address)
            .putExtra(ProximityManager.EXTRA_UNIQUE_ID, uniqueId)
            .putExtra(ProximityManager.EXTRA_NAME, name)
            .putExtra(ProximityManager.EXTRA_RSSI, -60)
            .putExtra(ProximityManager.EXTRA_NAMESPACE, namespace)
            .putExtra(ProximityManager.EXTRA_INSTANCE, "a1"))
    }

    /** Advertises one eddystone of the configured namespace and returns the events of one interval. */
    private fun scanned(): List<Any?> {
        // The list is cleared first so the result holds only this interval's events, and 1000 ms
        // covers the 1.0 s interval once.
        events.clear()
        advertise("C4:00:00:00:00:01", "gate", "Gate", namespace)
        idle(1000)
        return events.toList()
    }

    private fun setBluetooth(state: Int) {
        // Only the broadcast is sent and the adapter's own state is left alone, so tests that also
        // check the bluetooth reply must set the adapter separately.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        idle(0)
    }

    /**
     * The id here is the uniqueId, and name is present because one was advertised.
     */
    private val gate = mapOf("beacons" to listOf(mapOf("id" to "gate", "namespace" to namespace, "instance" to "a1", "rssi" to -60, "name" to "Gate")))

    @Test
    fun initializeReportsBluetoothAndLocation() {
        listen()
        assertEquals(Reply("success", null), initialize())
        // Location is reported, then Bluetooth, then location again; STATE_ON is expected as 1.
        assertEquals(listOf(mapOf("locationService" to true), mapOf("bluetooth" to 1), mapOf("locationService" to true)), events)
        assertEquals(Reply("success", 1), call("bluetooth"))
        assertEquals(Reply("success", true), call("locationService"))

        events.clear()
        // STATE_TURNING_ON is expected as -3 and STATE_OFF as 0.
        setBluetooth(BluetoothAdapter.STATE_TURNING_ON)
        // The adapter is turned off as well, because the bluetooth reply reads the adapter rather
        // than the last broadcast.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setState(BluetoothAdapter.STATE_OFF)
        setBluetooth(BluetoothAdapter.STATE_OFF)
        assertEquals(listOf(mapOf("bluetooth" to -3), mapOf("bluetooth" to 0)), events)
        assertEquals(Reply("success", 0), call("bluetooth"))

        events.clear()
        // GPS stays enabled, yet losing only the network provider is expected to report location
        // as off.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        idle(0)
        assertEquals(listOf(mapOf("locationService" to false)), events)
        assertEquals(Reply("success", false), call("locationService"))

        events.clear()
        // Once detached from the engine, the plugin must send nothing on a state broadcast.
        plugin.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(app, dart.messenger))
        setBluetooth(BluetoothAdapter.STATE_ON)
        assertEquals(listOf<Any?>(), events)
    }

    @Test
    fun startedCentralForwardsBeaconsAndDevicesUntilPausedOrStopped() {
        grantPermissions()
        listen()
        initialize()
        assertEquals(Reply("success", null), call("start"))
        idle(800)
        assertEquals(listOf(gate), scanned())

        assertEquals(Reply("success", null), call("pause"))
        assertEquals(listOf<Any?>(), scanned())
        assertEquals(Reply("success", null), call("resume"))
        idle(800)
        assertEquals(listOf(gate), scanned())
        assertEquals(Reply("success", null), call("stop"))
        idle(0)
        assertEquals(listOf<Any?>(), scanned())

        // After stop, resume must not restart scanning.
        call("resume")
        call("pause")
        idle(800)
        assertEquals(listOf<Any?>(), scanned())
    }

    @Test
    fun scannedDevicesAreMappedForDart() {
        grantPermissions()
        listen()
        initialize()
        call("start")
        idle(800)
        events.clear()
        // A beacon in the configured namespace with no uniqueId takes its address as id and
        // carries no name key.
        advertise("C4:00:00:00:00:02", null, null, namespace)
        // Its namespace is not configured, so it appears nowhere.
        advertise("C4:00:00:00:00:03", "other", "Other", "00000000000000000000")
        // Devices without a namespace are reported by address; the one with no name is left out
        // even though it has a uniqueId.
        advertise("D0:00:00:00:00:01", null, "Kiosk")
        advertise("D0:00:00:00:00:02", "nameless", null)
        idle(1000)
        // Beacons and devices from one interval arrive as two events, with beacons first.
        assertEquals(listOf(
            mapOf("beacons" to listOf(mapOf("id" to "C4:00:00:00:00:02", "namespace" to namespace, "instance" to "a1", "rssi" to -60))),
            mapOf("devices" to listOf(mapOf("id" to "D0:00:00:00:00:01", "name" to "Kiosk", "rssi" to -60)))
        ), events)
    }

    @Test
    fun nothingHappensBeforeInitializeAndEventsNeedAListener() {
        // Before initialize, every control method and bluetooth reply success with null and do
        // nothing.
        for (method in listOf("start", "stop", "pause", "resume")) assertEquals(Reply("success", null), call(method))
        assertEquals(Reply("success", null), call("bluetooth"))
        // An Int interval gets an error reply.
        assertEquals("error", initialize(interval = 1)?.kind)

        initialize()
        // Nothing is delivered yet, because listen has not been sent.
        assertEquals(listOf<Any?>(), events)
        listen()
        // cancel stops delivery again, so the Bluetooth change below sends nothing.
        dart.call("io.zentaza.beacon.event", "cancel")
        setBluetooth(BluetoothAdapter.STATE_OFF)
        assertEquals(listOf<Any?>(), events)
    }

    @Test
    fun scanningNeedsPermissionsAndOnlyStartAsksForThem() {
        listen()
        initialize()
        // Before any start, resume neither scans nor launches the permission activity.
        call("resume")
        assertNull(shadowOf(app).nextStartedActivity)
        call("pause")
        // start is the method that launches Dexter's activity when permissions are missing.
        call("start")
        // Android shows Dexter's activity, and the user denies.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val request = shadowOf(dexter.get()).lastRequestedPermission
        // Every permission Dexter asked for is answered as denied, using its own request code.
        dexter.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        dexter.destroy()
        // Clearing stops the later nextStartedActivity check from seeing this launch.
        shadowOf(app).clearNextStartedActivities()
        idle(800)
        assertEquals(listOf<Any?>(), scanned())

        // Dart pauses before Dexter's activity shows, and there the permissions are found granted.
        call("pause")
        call("start")
        // The plugin must stay paused, because the grant alone does not start scanning.
        call("pause")
        grantPermissions()
        Robolectric.buildActivity(DexterActivity::class.java, shadowOf(app).nextStartedActivity).setup().destroy()
        idle(800)
        assertEquals(listOf<Any?>(), scanned())

        // With the permissions already held, resuming scans without launching Dexter again.
        call("resume")
        assertNull(shadowOf(app).nextStartedActivity)
        idle(800)
        assertEquals(listOf(gate), scanned())
    }

    @Test
    fun onlyResumingTheActivityScansAndOnlyWhileStarted() {
        grantPermissions()
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        plugin.onAttachedToActivity(ActivityPluginBinding(controller.get()))
        listen()
        initialize()
        call("start")
        idle(800)
        // Pausing the activity stops scanning even though Dart never paused.
        controller.pause()
        assertEquals(listOf<Any?>(), scanned())
        controller.resume()
        idle(800)
        assertEquals(listOf(gate), scanned())

        // A rotation recreates the activity, and the engine reattaches the plugin to the new one.
        plugin.onDetachedFromActivityForConfigChanges()
        controller.pause().stop().destroy()
        val rotated = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // Scanning carries on with the new activity without another start.
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(rotated.get()))
        idle(800)
        assertEquals(listOf(gate), scanned())

        call("stop")
        // After stop, pausing and resuming the activity must not start scanning.
        rotated.pause().resume()
        idle(800)
        assertEquals(listOf<Any?>(), scanned())
    }
}
