/*
 * A discovered device's id, name and signal strength, turned into a map for Flutter.
 */
package io.zentaza.beacon

data class Info(
    val id: String,
    val name: String,
    val rssi: Int
) {
    fun toMap(): Map<String, Any> {
        // The keys are the ones Flutter reads.
        return mapOf(
            "id" to id,
            "name" to name,
            "rssi" to rssi
        )
    }
}
