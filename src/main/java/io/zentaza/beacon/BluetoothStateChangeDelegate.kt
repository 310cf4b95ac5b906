/*
 * Each kind of change has its own callback, so a listener can react to Bluetooth and location
 * separately.
 */
package io.zentaza.beacon

/**
 * Told by BluetoothCentral when the Bluetooth or location state changes. A null location state
 * means it is not known yet.
 */
interface BluetoothStateChangeDelegate {
    fun onBluetoothStateChange(state: BluetoothState)

    fun onLocationStateChange(state: Boolean?)
}
