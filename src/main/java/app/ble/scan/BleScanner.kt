/*
 * Wraps the platform Bluetooth adapter to run BLE scans, keep a list of nearby devices whose
 * advertisements carry manufacturer id 20563, and hand out BleDevice objects for connecting. Scan
 * results arrive in ScanCallbackImpl, which fills discoveredDevices keyed by address, drops
 * entries unseen for over 5000 ms, and pushes copies of the list to resultCallback. connect moves
 * a device into connectedDevices and reconnect moves it back, while getDevice looks in both maps.
 * A broadcast receiver registered at construction relays adapter on/off changes to
 * enableListeners, which enable uses to wait for the adapter. Call attach before startScan2 so a
 * permission dialog can be shown, forward the permission result to handlePermissionResult, and
 * call release to unregister the receiver.
 */
package app.ble.scan

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.ParcelUuid
import android.util.Base64
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import app.ble.core.model.AdapterDisabledException
import app.ble.core.model.BleDevice
import app.ble.core.model.BleException
import app.ble.core.model.BluetoothState
import app.ble.core.model.DeviceNotFoundException
import app.ble.core.model.DiscoveredDevice
import app.ble.core.model.NoAdapterException
import app.ble.core.model.ScanStartException
import app.ble.core.listener.CharacteristicListener
import app.ble.core.listener.ConnectionStateListener
import app.ble.core.listener.ScanResultCallback
import app.ble.core.listener.ServicesDiscoveredListener
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/**
 * Building an instance registers a broadcast receiver straight away, and the three listeners
 * receive per-device events keyed by device address.
 */
internal class BleScanner(
    context: Context,
    connectionStateChangedListener: ConnectionStateListener,
    characteristicValueChangedListener: CharacteristicListener,
    servicesDiscoveredListener: ServicesDiscoveredListener
) : BluetoothScannerApi {

    /**
     * Holds the pending permission result lambda, and only one is kept at a time, so a new request
     * replaces any older one.
     */
    private class PermissionCallback(
        private val callback: (isGranted: Boolean) -> Unit
    ) {
        fun invokePermission(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
        ): Boolean {
            // Request code 1 is the code requestPermissions passes, and other codes return false
            // so the host can route them elsewhere.
            if (requestCode == 1) {
                // An empty grantResults array means the request was cancelled, and reports not
                // granted.
                callback.invoke(
                    grantResults.isNotEmpty() &&
                        grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                )
                return true
            }
            return false
        }
    }

    private val connectionListener = connectionStateChangedListener
    private val characteristicListener = characteristicValueChangedListener
    private val servicesListener = servicesDiscoveredListener
    /**
     * The application context is used for the long-lived receiver and permission checks, so no
     * Activity is held by them.
     */
    private val appContext = context.applicationContext
    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Null on hardware without Bluetooth, which is why most methods check it or go through
     * requireAdapter.
     */
    private val bluetoothAdapter = bluetoothManager.adapter
    /**
     * Weak, so a finished Activity can be collected, but if it is cleared a permission request is
     * skipped and its callback never runs.
     */
    private var activityRef: WeakReference<Activity>? = null
    private var stateConsumer: ((Boolean) -> Unit)? = null
    private var resultCallback: ScanResultCallback? = null
    /**
     * Reported by getState, set from startScan2's result, and cleared by stopScan and
     * onScanFailed.
     */
    private var scanning = false
    private var receiverRegistered = false
    /**
     * Copy-on-write lets the listener created in enable remove itself while the receiver is still
     * iterating this list.
     */
    private val enableListeners = CopyOnWriteArrayList<Consumer<Boolean>>()
    /**
     * Insertion order is kept, so lists sent to onDevicesDiscovered follow first-seen order.
     */
    private val discoveredDevices = linkedMapOf<String, DiscoveredDevice>()
    /**
     * Filled on a GATT success in connect and, during scans, with any listed device whose
     * isConnected is true.
     */
    private val connectedDevices = hashMapOf<String, DiscoveredDevice>()

    private var permissionCallback: PermissionCallback? = null

    private val stateFilter by lazy {
        IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
    }

    private val stateReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (bluetoothAdapter != null) {
                    // A missing extra defaults to STATE_OFF and is reported as false, while
                    // transitional states such as turning on are ignored.
                    when (intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF
                    )) {
                        BluetoothAdapter.STATE_OFF -> enableListeners.forEach { it.accept(false) }
                        BluetoothAdapter.STATE_ON -> enableListeners.forEach { it.accept(true) }
                    }
                }
            }
        }
    }

    /**
     * One shared instance, so stopScan can match the callback that startScan registered.
     */
    private val leScanCallback by lazy {
        ScanCallbackImpl()
    }

    init {
        // The lazy stateReceiver and stateFilter are first created here.
        appContext.registerReceiver(stateReceiver, stateFilter)
        receiverRegistered = true
    }

    /**
     * The adapter is checked for absence before the enabled state, so with Bluetooth off
     * getDevices throws AdapterDisabledException rather than returning an empty list.
     */
    private fun <T> requireAdapter(block: (BluetoothAdapter) -> T): T {
        if (bluetoothAdapter == null) throw NoAdapterException()
        if (!bluetoothAdapter.isEnabled) throw AdapterDisabledException()
        return block(bluetoothAdapter)
    }

    /**
     * When every permission is already granted the callback runs at once. Otherwise it runs later,
     * when the host calls handlePermissionResult with code 1.
     */
    private fun requestPermissions(permissions: Array<String>, callback: (Boolean) -> Unit) {
        val isGranted = permissions.all {
            ContextCompat.checkSelfPermission(appContext, it) ==
                    PackageManager.PERMISSION_GRANTED
        }
        if (isGranted) callback.invoke(true) else {
            permissionCallback = PermissionCallback(callback)
            activityRef?.get()?.let { activity ->
                ActivityCompat.requestPermissions(activity, permissions, 1)
            }
        }
    }

    /**
     * Returns false when no request was stored.
     */
    override fun handlePermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        return permissionCallback?.invokePermission(requestCode, permissions, grantResults)
            ?: false
    }

    /**
     * After this, attach registers the receiver again.
     */
    override fun release() {
        appContext.unregisterReceiver(stateReceiver)
        receiverRegistered = false
    }

    override fun setStateConsumer(consumer: (Boolean) -> Unit) {
        stateConsumer = consumer
    }

    /**
     * Without an adapter nothing happens. bluetoothLeScanner is null while the adapter is off, and
     * then only the flag and callbacks are updated.
     */
    override fun stopScan() {
        if (bluetoothAdapter == null) return
        stateConsumer?.invoke(false)

        bluetoothAdapter
            .bluetoothLeScanner
            ?.stopScan(leScanCallback)

        scanning = false
        resultCallback?.onScanStopped()
    }

    override fun addEnableListener(consumer: Consumer<Boolean>) {
        enableListeners.add(consumer)
    }

    /**
     * The Activity is needed only to show the permission dialog from requestPermissions.
     */
    override fun attach(activity: Activity) {
        activityRef = WeakReference(activity)
        // Registers again only after release, so each broadcast reaches the listeners once.
        if (!receiverRegistered) appContext.registerReceiver(stateReceiver, stateFilter)
        receiverRegistered = true
    }

    override fun setResultCallback(callback: ScanResultCallback) {
        resultCallback = callback
    }

    /**
     * Only the discovered list is touched, so a connected device stays reachable through
     * getDevice.
     */
    override fun removeDevice(deviceId: String) {
        discoveredDevices.remove(deviceId)
    }

    override fun clearDevices() {
        discoveredDevices.clear()
    }

    // region ScanCallback

    private inner class ScanCallbackImpl : ScanCallback() {

        /**
         * Used when startScan2 set a report delay. Unlike onScanResult, an empty manufacturer
         * payload still passes the filter here.
         */
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
            // Connected devices are copied into connectedDevices so getDevice still finds them
            // after pruning drops them from the list.
            discoveredDevices.forEach {
                if (it.value.device.isConnected())
                    connectedDevices[it.key] = it.value
            }
            var reloadList = false
            // One timestamp serves the whole batch, so every result gets the same lastSeen and
            // pruning compares against that value.
            val currentScan = System.currentTimeMillis()
            // Only results carrying data for manufacturer id 20563 are listed
            for (result in results.filter {
                it.scanRecord?.getManufacturerSpecificData(20563) != null }
            ) {
                val scanResultAddress = result.device.address
                // The name comes from the scan record, then the device name, then "Unnamed".
                val scanResultName = result.scanRecord?.deviceName
                    ?: result.device.name ?: "Unnamed"

                val cachedItem = discoveredDevices[scanResultAddress]

                // For a known device only lastSeen and the name are updated, and the stored
                // manufacturer data keeps its first value. A refresh alone does not trigger a list
                // reload.
                if (cachedItem != null) {
                    cachedItem.lastSeen = currentScan
                    if (scanResultName != cachedItem.name) {
                        cachedItem.name = scanResultName
                        reloadList = true
                    }
                } else {

                    // Each new device is wired to the shared listeners, tagged with its address.
                    val newBleDevice = BleDevice(result.device)
                    newBleDevice.setOnConnectionStateChanged { connected ->
                        connectionListener.onConnectionStateChanged(newBleDevice.device.address, connected)
                        if (!connected) connectedDevices.remove(newBleDevice.device.address)
                    }
                    newBleDevice.setOnServicesDiscovered { discovered ->
                        servicesListener.onServicesDiscovered(newBleDevice.device.address, discovered)
                    }
                    newBleDevice.setCharacteristicListener(characteristicListener)

                    val scanData = result.scanRecord
                        ?.getManufacturerSpecificData(20563)

                    // NO_WRAP keeps the Base64 payload on a single line.
                    discoveredDevices[scanResultAddress] = DiscoveredDevice(
                        newBleDevice,
                        Base64.encodeToString(scanData, Base64.NO_WRAP),
                        scanResultName,
                        currentScan
                    )
                    reloadList = true
                }
            }
            // Drop devices not seen for more than 5 seconds
            val iterator = discoveredDevices.iterator()
            while (iterator.hasNext()) {
                val entryToRemove = iterator.next().value
                // abs means a clock jump backwards also expires entries. For example, with
                // lastSeen 1000, a scan at 6001 gives 5001 and removes the entry, while a scan at
                // 6000 keeps it.
                if (abs(currentScan - entryToRemove.lastSeen) > 5000) {
                    iterator.remove()
                    reloadList = true
                }
            }
            // A copy is sent, and only when something was added, renamed or removed.
            if (reloadList) resultCallback?.onDevicesDiscovered(discoveredDevices.values.toList())
        }

        /**
         * scanning is cleared and the consumer told false, but onScanStopped is not called on this
         * path.
         */
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            resultCallback?.onScanError(
                BleException(
                    "Scan bluetooth devices failed. Error code was $errorCode"
                )
            )
            scanning = false
            stateConsumer?.invoke(false)
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            discoveredDevices.forEach {
                if (it.value.device.isConnected())
                    connectedDevices[it.key] = it.value
            }

            val currentScan = System.currentTimeMillis()
            var reloadList = false
            val data = result.scanRecord?.getManufacturerSpecificData(20563)

            // A missing or empty payload skips the add and update, yet pruning below still runs,
            // so any advertisement can expire old entries.
            if (data != null && data.isNotEmpty()) {

                val scanResultName = result.scanRecord?.deviceName
                    ?: result.device.name ?: "Unnamed"

                val scanResultAddress = result.device.address

                val cachedItem = discoveredDevices[scanResultAddress]

                if (cachedItem != null) {
                    cachedItem.lastSeen = currentScan
                    if (scanResultName != cachedItem.name) {
                        cachedItem.name = scanResultName
                        reloadList = true
                    }
                } else {

                    val newBleDevice = BleDevice(result.device)
                    newBleDevice.setOnConnectionStateChanged { connected ->
                        connectionListener.onConnectionStateChanged(newBleDevice.device.address, connected)
                        // Leaving connectedDevices on disconnect means getDevice falls back to
                        // the discovered list.
                        if (!connected) connectedDevices.remove(newBleDevice.device.address)
                    }
                    newBleDevice.setOnServicesDiscovered { discovered ->
                        servicesListener.onServicesDiscovered(newBleDevice.device.address, discovered)
                    }

                    newBleDevice.setCharacteristicListener(characteristicListener)

                    discoveredDevices[scanResultAddress] = DiscoveredDevice(
                        newBleDevice,
                        Base64.encodeToString(data, Base64.NO_WRAP),
                        scanResultName,
                        currentScan
                    )
                    reloadList = true
                }
            }
            // Drop devices not seen for more than 5 seconds
            val iterator = discoveredDevices.iterator()
            while (iterator.hasNext()) {
                val entryToRemove = iterator.next().value
                if (abs(currentScan - entryToRemove.lastSeen) > 5000) {
                    iterator.remove()
                    reloadList = true
                }
            }
            // As in the batch path, the callback fires only on a change.
            if (reloadList) resultCallback?.onDevicesDiscovered(discoveredDevices.values.toList())
        }
    }

    // endregion

    override fun startScan2(
        serviceUuids: List<String>?,
        flag: Boolean,
        reportDelay: Long,
        clearDevices: Boolean,
        callback: (Result<Unit>) -> Unit
    ) {
        // When existing entries are kept, their lastSeen is reset so the first result of the new
        // scan does not prune them as stale.
        if (clearDevices) {
            discoveredDevices.clear()
        } else {
            discoveredDevices.forEach { discoveredDevice ->
                discoveredDevice.value.lastSeen = System.currentTimeMillis()
            }
        }
        // A missing or disabled adapter throws here, synchronously, and callback is not invoked.
        requireAdapter {
            // Stops any earlier scan on the same callback, so calling again restarts it rather
            // than registering the callback twice.
            it.bluetoothLeScanner?.stopScan(leScanCallback)
            scanning = false

            // Only fine location is requested.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)) { isGranted ->
                if (isGranted) {
                    stateConsumer?.invoke(true)
                    // Null serviceUuids gives null filters, meaning an unfiltered scan.
                    // ParcelUuid.fromString throws on a malformed string, and that throw happens
                    // outside runCatching.
                    val filters = serviceUuids?.map {
                        ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(it)).build()
                    }
                    val settings = ScanSettings.Builder()
                    // The delay is applied only when hardware batching is supported. Otherwise
                    // results come one at a time through onScanResult.
                    if (reportDelay > 0 && it.isOffloadedScanBatchingSupported) {
                        settings.setReportDelay(reportDelay)
                    }

                    // Exceptions from startScan become a failed Result, but stateConsumer has
                    // already been told true by then.
                    val result = runCatching {
                        it.bluetoothLeScanner.startScan(
                            filters, settings.build(), leScanCallback
                        )
                    }

                    scanning = result.isSuccess
                    callback(result)
                } else {
                    callback(Result.failure(ScanStartException()))
                }
            }
        }
    }

    /**
     * Does nothing without an adapter, and throws if the platform refuses to disable.
     */
    override fun disable() {
        bluetoothAdapter?.run {
            if (!disable()) throw BleException("Error during disable bluetooth adapter.")
        }
    }

    override fun getDevice(deviceId: String): BleDevice {
        return requireAdapter {
            // connectedDevices is checked first because a successful connect removes the device
            // from discoveredDevices.
            connectedDevices[deviceId]
                ?: discoveredDevices[deviceId]
                ?: throw DeviceNotFoundException(deviceId)
        }.device
    }

    /**
     * If the adapter is already on, this succeeds at once. If enable() is accepted, success waits
     * for the STATE_ON broadcast. If there is no adapter or the platform refuses, it fails with
     * NoAdapterException.
     */
    override fun enable(callback: (Result<Unit>) -> Unit) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
            callback(Result.success(Unit))
        } else {
            if (bluetoothAdapter?.enable() == true) {
                // Reacts only to true and removes itself after the first one, so an off broadcast
                // leaves it waiting.
                val listener = object : Consumer<Boolean> {
                    override fun accept(t: Boolean) {
                        if (t) {
                            callback(Result.success(Unit))
                            enableListeners.remove(this)
                        }
                    }
                }
                enableListeners.add(listener)
            } else {
                callback(Result.failure(NoAdapterException()))
            }
        }
    }

    /**
     * Only devices in discoveredDevices can be connected. On GATT_SUCCESS the device moves to
     * connectedDevices. Any other status leaves the maps as they were, and callback always
     * receives the status.
     */
    override fun connect(
        context: Context,
        deviceId: String,
        callback: (status: Int) -> Unit
    ) = requireAdapter {
        val discoveredDevice = discoveredDevices[deviceId]
            ?: throw DeviceNotFoundException(deviceId)
        discoveredDevice.device.connect(context) { status ->
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connectedDevices[deviceId] = discoveredDevice
                discoveredDevices.remove(deviceId)
            }
            callback(status)
        }
    }

    /**
     * Connected devices that were moved out by connect are not included.
     */
    override fun getDevices(): List<DiscoveredDevice> {
        return requireAdapter { discoveredDevices.values.toList() }
    }

    /**
     * Throws unless the device is in connectedDevices. It then disconnects the device and puts it
     * back in the discovered list, where its old lastSeen may let the next scan result prune it.
     */
    override fun reconnect(deviceId: String) {
        val discoveredDevice = connectedDevices[deviceId]
            ?: throw DeviceNotFoundException(deviceId)
        connectedDevices.remove(deviceId)
        discoveredDevice.device.disconnect()
        discoveredDevices[deviceId] = discoveredDevice
    }

    /**
     * Gives every listed device a fresh 5000 ms before pruning can drop it.
     */
    override fun refreshDevices() {
        val currentTime = System.currentTimeMillis()
        discoveredDevices.forEach { discoveredDevice ->
            discoveredDevice.value.lastSeen = currentTime
        }
    }

    /**
     * Checks only ACCESS_FINE_LOCATION, the same permission startScan2 requests.
     */
    override fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * With no adapter the enabled field is false, and scanning reflects the last start, stop or
     * failure.
     */
    override fun getState(): BluetoothState =
        BluetoothState(bluetoothAdapter?.isEnabled == true, scanning)
}
