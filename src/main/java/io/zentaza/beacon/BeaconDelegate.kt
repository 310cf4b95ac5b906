/*
 * Two separate callbacks keep beacons apart from other scanned devices, and each hands over a
 * whole list at once.
 */
package io.zentaza.beacon

/**
 * Receives what the scanner finds. BeaconCentral calls it; BeaconPlugin forwards each list to Dart.
 */
interface BeaconDelegate {
    fun onDiscoverBeacon(beacons: List<Beacon>)

    fun onDiscoverDevices(devices: List<Info>)
}
