/*
 * Holds one detected beacon and turns it into a string-keyed map for callers that want plain key
 * and value pairs.
 */
package io.zentaza.beacon

data class Beacon(
    val id:String,
    val namespaceID:String,
    val instanceID:String,
    val rssi:Int,
    val name:String?
)
{
    fun toMap():Map<String,Any?>
    {
        val map = mutableMapOf<String,Any?>(Pair("id", id), Pair("namespace", namespaceID), Pair("instance", instanceID), Pair("rssi", rssi))
        // A null name leaves the key out rather than mapping it to null.
        name?.let{map["name"] = name}
        return map
    }
}
