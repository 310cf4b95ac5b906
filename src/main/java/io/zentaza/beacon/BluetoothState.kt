/*
 * Bluetooth states, each with the integer code that Flutter receives.
 */
package io.zentaza.beacon

enum class BluetoothState(val value: Int) {
    Unknown(-3),
    Unsupported(-2),
    Unauthorized(-1),
    PoweredOff(0),
    PoweredOn(1);
}
