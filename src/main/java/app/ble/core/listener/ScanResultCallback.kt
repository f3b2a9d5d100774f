/*
 * Receives scan output: each updated device list, a failure as BleException, and the scan's end.
 */
package app.ble.core.listener

import app.ble.core.model.BleException
import app.ble.core.model.DiscoveredDevice

interface ScanResultCallback {
    fun onDevicesDiscovered(devices: List<DiscoveredDevice>)

    fun onScanError(error: BleException)

    fun onScanStopped()
}
