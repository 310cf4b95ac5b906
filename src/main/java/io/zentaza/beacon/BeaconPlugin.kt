/*
 * Bridges Flutter to native beacon scanning: calls on the "io.zentaza.beacon" method channel drive
 * a BeaconCentral, and bluetooth, location, device and beacon updates go back over the event
 * channel as one-key maps. "initialize" must come first, because until then beaconCentral is null
 * and start, stop, pause and resume reply success without doing anything. The first "initialize"
 * also creates a BluetoothCentral that reports to this plugin. Activity lifecycle events are
 * forwarded to the beacon central, and detaching from the engine releases both centrals.
 */
package io.zentaza.beacon

import android.content.Context
import androidx.annotation.NonNull
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class BeaconPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
    BluetoothStateChangeDelegate, BeaconDelegate, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Set by onListen and cleared by onCancel; updates raised while it is null are dropped, not
     * queued.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Null before the first "initialize" and after detaching from the engine; the safe calls then
     * turn commands into no-ops.
     */
    private var beaconCentral: BeaconCentral? = null
    /**
     * Created once, on the first "initialize", and kept when later "initialize" calls replace the
     * beacon central.
     */
    private var bluetoothCentral: BluetoothCentral? = null
    private lateinit var applicationContext: Context

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side must use this exact channel name, and the event channel name below, to
        // reach this handler.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "io.zentaza.beacon")
        channel.setMethodCallHandler(this)

        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "io.zentaza.beacon.event")
        eventChannel.setStreamHandler(this)
        // Stored so "initialize" can build both centrals on the application context rather than an
        // activity.
        applicationContext = flutterPluginBinding.applicationContext
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {

//        When flutter attached to activity use the lifecycle for the events
        (binding.lifecycle as HiddenLifecycleReference).lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // Only ON_RESUME counts as active; every other event, including ON_CREATE,
                // ON_START, ON_PAUSE and ON_STOP, calls applicationDidBecomeInactive, and events
                // before "initialize" are lost.
                if (event == Lifecycle.Event.ON_RESUME) {
                    beaconCentral?.applicationDidBecomeActive()
                } else {
                    beaconCentral?.applicationDidBecomeInactive()
                }
            }
        })
    }

    /**
     * Nothing is removed here, so the lifecycle observer stays registered.
     */
    override fun onDetachedFromActivity() {}
    override fun onDetachedFromActivityForConfigChanges() {}
    override fun onReattachedToActivityForConfigChanges(@NonNull binding: ActivityPluginBinding) {
        // Registers an observer on the new activity's lifecycle.
        onAttachedToActivity(binding)
    }

    /**
     * Every branch replies exactly once, and unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {

            "start" -> {
                beaconCentral?.start()
                result.success(null)
            }

            "stop" -> {
                beaconCentral?.stop()
                result.success(null)
            }

            "pause" -> {
                beaconCentral?.pause()
                result.success(null)
            }

            "resume" -> {
                beaconCentral?.resume()
                result.success(null)
            }

            "initialize" -> {
                // Arguments must be a map holding apiKey as a String, interval as a Double and
                // namespaceIDs as a string list; a missing key or another type makes a cast throw
                // before any state changes.
                val args = call.arguments as Map<*, *>
                val apiKey = args["apiKey"] as String
                val interval = args["interval"] as Double
                val namespaceIDs = args["namespaceIDs"] as List<String>


                if (bluetoothCentral === null) {
                    // The plugin is passed as both the bluetooth and the location delegate, and
                    // the constructor at once emits the current states through the event sink.
                    bluetoothCentral = BluetoothCentral(applicationContext, this, this);
                }

                // Each "initialize" releases beaconCentral and replaces it with a new instance.
                beaconCentral?.release()
                // The new central reports discoveries to this plugin as its BeaconDelegate.
                beaconCentral = BeaconCentral(
                    apiKey,
                    namespaceIDs,
                    interval,
                    applicationContext,
                    this
                )

                result.success(null)
            }

            "bluetooth" -> {
                // Replies with the state's integer code, for example 1 for PoweredOn, or null
                // before "initialize".
                result.success(bluetoothCentral?.getBluetoothState()?.value)
            }

            "locationService" -> {
                // Replies true, false, or null when nothing has been initialised yet.
                result.success(bluetoothCentral?.getLocationState())
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Both centrals are released and nulled, so a later attach must "initialize" again before
     * commands act.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        beaconCentral?.release()
        beaconCentral = null
        bluetoothCentral?.release()
        bluetoothCentral = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }


    override fun onBluetoothStateChange(state: BluetoothState) {
        // Each event is a one-entry map whose key names its kind; turning bluetooth off sends
        // {"bluetooth": 0}.
        eventSink?.success(mapOf(Pair("bluetooth", state.value)))
    }

    override fun onLocationStateChange(state: Boolean?) {
        // The value may be null, and it is sent unchanged.
        eventSink?.success(mapOf(Pair("locationService", state)))
    }

    override fun onDiscoverDevices(devices: List<Info>) {
        // Devices are turned into maps so the payload holds only strings, numbers and collections.
        eventSink?.success(mapOf(Pair("devices", devices.map { it.toMap() })))
    }

    override fun onDiscoverBeacon(beacons: List<Beacon>) {
        eventSink?.success(mapOf(Pair("beacons", beacons.map { it.toMap() })))
    }
}
