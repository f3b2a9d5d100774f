/*
 * Snapshot of whether the adapter is on and whether a scan runs.
 */
package app.ble.core.model

data class BluetoothState(val enabled: Boolean, val scanning: Boolean)
