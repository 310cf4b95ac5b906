/*
 * Runs a Kontakt proximity scanner for Eddystone beacons in the given namespaces and for secure
 * profiles, and passes results to a BeaconDelegate. It also turns scanning on and off as Bluetooth
 * state, location state, permissions and the caller's lifecycle calls change. The constructor
 * initializes the SDK, configures ranging and installs listeners that map devices to Beacon and
 * Info values. The isStarted flag gates the Bluetooth and location state callbacks; start prompts
 * for permissions first, while resume starts scanning directly. startScan disconnects, then
 * reconnects after 800 ms through a main-thread Handler, and stopScan clears that Handler's
 * pending work.
 */
package io.zentaza.beacon

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration
import com.kontakt.sdk.android.ble.configuration.ForceScanConfiguration
import com.kontakt.sdk.android.ble.configuration.ScanMode
import com.kontakt.sdk.android.ble.configuration.ScanPeriod
import com.kontakt.sdk.android.ble.device.EddystoneNamespace
import com.kontakt.sdk.android.ble.manager.ProximityManager
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleEddystoneListener
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleSecureProfileListener
import com.kontakt.sdk.android.common.KontaktSDK
import com.kontakt.sdk.android.common.profile.IEddystoneDevice
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace
import com.kontakt.sdk.android.common.profile.ISecureProfile

/**
 * interval is taken in seconds and converted to the manager's millisecond callback interval below.
 */
class BeaconCentral(apiKey: String, namespaceIDs:List<String>, interval: Double, private val applicationContext: Context, private val delegate: BeaconDelegate): BluetoothStateChangeDelegate
{
    private val proximityManager: ProximityManager
    // Set by start and resume, cleared by pause, stop and release; the state callbacks and
    // applicationDidBecomeActive scan only while it is true.
    private var isStarted = false
    private var bluetoothCentral: BluetoothCentral
    // Holds at most one pending reconnect, because startScan and stopScan both clear all of its
    // messages before posting or stopping.
    private val handler = Handler(Looper.getMainLooper())

    init
    {
        KontaktSDK.initialize(apiKey)
        proximityManager = ProximityManagerFactory.create(applicationContext)
        // Monitoring is off and a low-latency ranging scan is used. The interval is multiplied by
        // 1000 and truncated, so 1.5 becomes 1500 and 0.0004 becomes 0.
        proximityManager.configuration()
            .monitoringEnabled(false)
            .scanMode(ScanMode.LOW_LATENCY)
            .forceScanConfiguration(ForceScanConfiguration.DISABLED)
            .activityCheckConfiguration(ActivityCheckConfiguration.DEFAULT)
            .scanPeriod(ScanPeriod.RANGING)
            .deviceUpdateCallbackInterval((interval * 1000).toLong())

        // Each ID becomes one namespace whose identifier and namespace are both that ID.
        proximityManager.spaces().eddystoneNamespaces(
            namespaceIDs.map {
                EddystoneNamespace.Builder()
                    .identifier(it)
                    .namespace(it)
                    .build()
            })


        proximityManager.setEddystoneListener(object : SimpleEddystoneListener()
        {
            override fun onEddystonesUpdated(eddystones: List<IEddystoneDevice>?, namespace: IEddystoneNamespace?)
            {
                // Null or empty updates are dropped, so the delegate never gets an empty beacon
                // list from here.
                if (eddystones == null || eddystones.isEmpty())
                    return

                // The id falls back to the device address when uniqueId is null.
                delegate.onDiscoverBeacon(eddystones.map { Beacon(it.uniqueId ?: it.address, it.namespace, it.instanceId, it.rssi, it.name) })
            }
        })

        proximityManager.setSecureProfileListener(object : SimpleSecureProfileListener()
        {
            override fun onProfilesUpdated(profiles: List<ISecureProfile>)
            {
                // Profiles without a name are filtered out, and an update with none left is
                // dropped. The id falls back to the MAC address when uniqueId is null.
                val devices = profiles.filter { it.name != null }
                if (devices.isEmpty())
                    return

                delegate.onDiscoverDevices(devices.map { Info(it.uniqueId ?: it.macAddress, it.name, it.rssi) })
            }
        })
        // Built after the manager and both listeners are configured; release() is the only place
        // that tears it down.
        bluetoothCentral = BluetoothCentral(applicationContext, this, this)
    }

    // Callback through which requestPermissionIfNeed reports whether every requested permission
    // was granted.
    interface PermissionsResult
    {
        fun onFinish(isGranted: Boolean)
    }
    // Asks for fine location and the legacy Bluetooth permissions, adding BLUETOOTH_SCAN and
    // BLUETOOTH_CONNECT on Android 12 (API 31) and later. The listener is called with true only if
    // all of them were granted.
    private fun requestPermissionIfNeed(listener: PermissionsResult)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            Dexter.withContext(applicationContext)
                .withPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                ).withListener(object : MultiplePermissionsListener
                {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?)
                    {
                        // A null report counts as not granted.
                        listener.onFinish(report?.areAllPermissionsGranted() == true)
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?)
                    {
                        // Continues the request without showing any rationale, so the system
                        // prompt appears directly.
                        token?.continuePermissionRequest()
                    }
                }).check()
            // Returns so the pre-Android 12 request below is not issued as well.
            return
        }

        Dexter.withContext(applicationContext)
            .withPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
            ).withListener(object : MultiplePermissionsListener
            {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?)
                {
                    listener.onFinish(report?.areAllPermissionsGranted() == true)
                }

                override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?)
                {
                    token?.continuePermissionRequest()
                }
            }).check()
    }

    // Checks the same set that requestPermissionIfNeed asks for on this API level, without
    // prompting. The Android 12 permissions are checked only once the three legacy ones are
    // already granted.
    private fun hasPermissions(): Boolean
    {
        var isAllPermissionsGranted = (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        if (isAllPermissionsGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            isAllPermissionsGranted = (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
        }
        return isAllPermissionsGranted
    }

    // Does nothing without permissions. Otherwise it drops an existing connection, logging and
    // going on if disconnect throws, so each start begins from a fresh connection.
    private fun startScan()
    {
        if (hasPermissions())
        {
            try
            {
                if (proximityManager.isConnected)
                {
                    proximityManager.disconnect()
                }
            }
            catch (e: Exception)
            {
                Log.w("BeaconCentral", "disconnect error", e)
            }

            // Reconnects after 800 ms on the main thread, replacing a reconnect still pending.
            // Scanning starts only inside the connect callback, once the connection is up.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                try
                {
                    // An exception thrown by connect is logged and not rethrown, which leaves the
                    // central idle until the next startScan.
                    proximityManager.connect {
                        proximityManager.startScanning()
                    }
                }
                catch (e: Exception)
                {
                    Log.e("BeaconCentral", "start scan error", e)
                }
            }, 800)
        }
    }

    private fun stopScan()
    {
        // Cancels a pending reconnect. Without permissions it does nothing more and leaves any
        // existing connection in place.
        handler.removeCallbacksAndMessages(null)
        if (hasPermissions())
        {
            if (proximityManager.isConnected)
            {
                proximityManager.disconnect()
            }
        }
    }

    // Ignored while not started. PoweredOn restarts the scan and any other state stops it;
    // repeated PoweredOn events each run a new disconnect and reconnect cycle.
    override fun onBluetoothStateChange(state: BluetoothState)
    {
        if (isStarted)
        {
            if (state == BluetoothState.PoweredOn)
            {
                startScan()
            }
            else
            {
                stopScan()
            }
        }


    }

    // A null state counts as off and stops scanning.
    override fun onLocationStateChange(state: Boolean?)
    {
        if (isStarted)
        {
            if (state == true)
            {
                startScan()
            }
            else
            {
                stopScan()
            }
        }
    }

    // Only a call made while stopped acts. isStarted is set before the permission answer arrives,
    // so a second start during the request is ignored.
    fun start()
    {
        if (!isStarted)
        {
            isStarted = true
            requestPermissionIfNeed(object : PermissionsResult
            {
                override fun onFinish(isGranted: Boolean)
                {
                    // A pause or stop before the answer leaves the central stopped.
                    if (isGranted && isStarted)
                    {
                        startScan()
                    }
                }
            })
        }
    }
    // Unlike start, resume never prompts. Without permissions startScan stays idle while isStarted
    // remains true, so a later state callback can still start the scan.
    fun resume()
    {
        if (!isStarted)
        {
            isStarted = true
            startScan()
        }
    }

    // The flag is cleared before stopping, so later state callbacks do not start the scan again.
    fun pause()
    {
        if (isStarted)
        {
            isStarted = false
            stopScan()
        }
    }

    // isStarted is cleared at once, then permissions are requested again, and stopScan runs only
    // when they are granted.
    fun stop()
    {
        if (isStarted)
        {
            isStarted = false
            requestPermissionIfNeed(object : PermissionsResult
            {
                override fun onFinish(isGranted: Boolean)
                {
                    if (isGranted)
                    {
                        stopScan()
                    }
                }
            })
        }
    }

    fun applicationDidBecomeActive()
    {
        // Scans again only while started.
        if (isStarted)
        {
            startScan()
        }
    }

    // Stops whatever isStarted holds and leaves the flag unchanged, so applicationDidBecomeActive
    // resumes scanning for a central that is still started.
    fun applicationDidBecomeInactive()
    {
        stopScan()
    }

    // Stops scanning and unregisters the Bluetooth and location receivers, for a central that is
    // replaced or whose engine is gone.
    fun release()
    {
        // The flag is cleared first, so state callbacks arriving during teardown cannot start the
        // scan again.
        isStarted = false
        stopScan()
        bluetoothCentral.release()
    }
}
