/*
 * Reports whether service discovery on a connected device succeeded.
 */
package app.ble.core.listener

fun interface ServicesDiscoveredListener {
    fun onServicesDiscovered(deviceId: String, discovered: Boolean)
}
