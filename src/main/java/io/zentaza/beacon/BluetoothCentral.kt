/*
 * Watches whether the Bluetooth adapter is on and whether location providers are enabled, and
 * passes changes to the delegates. init reads both current states, registers two broadcast
 * receivers on the given context, then sends an initial event of each kind. After that, an event
 * is sent only when a new reading differs from the stored one. The receivers stay registered until
 * release is called.
 */
package io.zentaza.beacon

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager

class BluetoothCentral(
    private val context: Context,
    private val delegate: BluetoothStateChangeDelegate?,
    private val locationDelegate: BluetoothStateChangeDelegate?
) {
    /**
     * getBluetoothState reads this adapter live rather than the cached status.
     */
    private lateinit var bluetoothAdapter: BluetoothAdapter
    /**
     * Last parsed adapter state; the receiver compares against it to drop broadcasts that repeat a
     * state.
     */
    private var status: BluetoothState? = null
    private var locationStatus: Boolean? = null
    /**
     * Keeps each registered receiver so release can unregister exactly those.
     */
    private val receivers = mutableListOf<BroadcastReceiver>()


    init {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // The first call moves locationStatus from null to a Boolean, so the location delegate is
        // notified here as well as at the end of init.
        updateLocationState(locationManager)

        bluetoothAdapter = bluetoothManager.adapter

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        val locationFilter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)

        // Seeded before the receiver exists, so a first broadcast repeating the current state is
        // not reported.
        status = parse(bluetoothAdapter.state)

        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {

                    val prev = status
                    // A missing extra defaults to ERROR, which parse maps to Unknown; switching
                    // off to on reports PoweredOff, then Unknown for the turning-on state, then
                    // PoweredOn.
                    status = parse(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))

                    // parse never returns null, so status is non-null here.
                    if (prev != status) delegate?.onBluetoothStateChange(status!!)
                }
            }
        }.also { receivers.add(it) }, filter)

        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                    updateLocationState(locationManager)
                }
            }
        }.also { receivers.add(it) }, locationFilter)

        // Init event
        delegate?.onBluetoothStateChange(parse(bluetoothAdapter.state))
        locationDelegate?.onLocationStateChange(locationStatus)
    }

    fun release() {
        // Clearing the list makes a second release unregister nothing rather than repeat the
        // calls.
        receivers.forEach { context.unregisterReceiver(it) }
        receivers.clear()
    }

    fun getBluetoothState(): BluetoothState {
        return parse(bluetoothAdapter.state)
    }

    fun getLocationState(): Boolean? {
        return locationStatus
    }

    private fun updateLocationState(locationManager: LocationManager) {
        val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        val prev = locationStatus
        // True only when GPS and network providers are both enabled; GPS on with network off gives
        // false.
        locationStatus = gps && network

        if(prev != locationStatus) {
            locationDelegate?.onLocationStateChange(locationStatus)
        }

    }

    private fun parse(value: Int): BluetoothState {
        // Only STATE_ON and STATE_OFF have their own values; transitional states and any other
        // code become Unknown, and Unsupported and Unauthorized never come from here.
        return when (value) {
            BluetoothAdapter.STATE_ON -> BluetoothState.PoweredOn
            BluetoothAdapter.STATE_OFF -> BluetoothState.PoweredOff
            else -> BluetoothState.Unknown
        }
    }
}
