/*
 * Declares the scanner's whole surface: adapter control and state, a scan started by startScan2
 * and ended by stopScan, a device list read and pruned by id, and links opened by id. Failures
 * reach callers as a failed Result or through the ScanResultCallback given to setResultCallback.
 * attach supplies an Activity, and the host forwards permission answers through
 * handlePermissionResult.
 */
package app.ble.scan

import android.app.Activity
import android.content.Context
import androidx.core.util.Consumer
import app.ble.core.listener.ScanResultCallback
import app.ble.core.model.BleDevice
import app.ble.core.model.BluetoothState
import app.ble.core.model.DiscoveredDevice

interface BluetoothScannerApi {
    fun handlePermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean

    fun release()

    fun setStateConsumer(consumer: (Boolean) -> Unit)

    fun stopScan()

    fun addEnableListener(consumer: Consumer<Boolean>)

    fun attach(activity: Activity)

    fun setResultCallback(callback: ScanResultCallback)

    fun removeDevice(deviceId: String)

    fun clearDevices()

    fun startScan2(
        serviceUuids: List<String>?,
        flag: Boolean,
        reportDelay: Long,
        clearDevices: Boolean,
        callback: (Result<Unit>) -> Unit
    )

    fun disable()

    fun getDevice(deviceId: String): BleDevice

    fun enable(callback: (Result<Unit>) -> Unit)

    fun connect(context: Context, deviceId: String, callback: (status: Int) -> Unit)

    fun getDevices(): List<DiscoveredDevice>

    fun reconnect(deviceId: String)

    fun refreshDevices()

    fun hasPermission(): Boolean

    fun getState(): BluetoothState
}
