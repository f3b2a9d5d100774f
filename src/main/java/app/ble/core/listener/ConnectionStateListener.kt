/*
 * Tells the host that a device's link came up or went down.
 */
package app.ble.core.listener

fun interface ConnectionStateListener {
    fun onConnectionStateChanged(deviceId: String, connected: Boolean)
}
