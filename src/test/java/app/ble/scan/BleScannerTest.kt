/*
 * Checks BleScanner against Robolectric's Bluetooth shadows. Each test gets a fresh scanner whose
 * listeners append to the recorder fields; the test then plays adapter broadcasts, permission
 * grants, scan results and GATT events and compares what was recorded. The helpers encode the
 * order a scan needs: adapter on, permission granted, startScan2, then results fed into the single
 * registered ScanCallback. connected() continues from there through connect, service discovery and
 * the connection event. Aging an entry means lowering its lastSeen, which several tests use to
 * probe when stale devices are dropped.
 */
package app.ble.scan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.ParcelUuid
import androidx.core.util.Consumer
import app.ble.core.listener.ScanResultCallback
import app.ble.core.model.AdapterDisabledException
import app.ble.core.model.BleException
import app.ble.core.model.DeviceNotFoundException
import app.ble.core.model.DiscoveredDevice
import app.ble.core.model.NoAdapterException
import app.ble.core.model.ScanStartException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BleScannerTest {

    /** An adapter that refuses to change its state, which Robolectric's own never does. */
    @Implements(BluetoothAdapter::class)
    class RefusingAdapter : ShadowBluetoothAdapter() {
        /**
         * Returning false stands for refusal; the refusal test expects enable to report
         * NoAdapterException and disable to throw.
         */
        @Implementation
        override fun enable() = false

        @Implementation
        override fun disable() = false
    }

    /**
     * The application context the scanner is built with; broadcasts are sent from it.
     */
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * The adapter that tests switch on directly and whose LE scanner shadow they inspect.
     */
    private val adapter =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * JUnit makes a new instance per test, so these recorders start empty each time.
     */
    private val connections = mutableListOf<Pair<String, Boolean>>()
    private val services = mutableListOf<Pair<String, Boolean>>()
    private val values = mutableListOf<Pair<String, ByteArray>>()
    private val lists = mutableListOf<List<DiscoveredDevice>>()
    private val errors = mutableListOf<BleException>()
    private var stops = 0
    /**
     * Built in setUp; scanNeedsAnEnabledAdapter replaces it after changing adapter support.
     */
    private lateinit var scanner: BleScanner

    @Before
    fun setUp() {
        scanner = newScanner()
    }

    private fun newScanner() = BleScanner(
        context,
        { id, connected -> connections += id to connected },
        { id, _, value -> values += id to value },
        { id, discovered -> services += id to discovered }
    ).apply {
        setResultCallback(object : ScanResultCallback {
            override fun onDevicesDiscovered(devices: List<DiscoveredDevice>) {
                lists += devices
            }

            override fun onScanError(error: BleException) {
                errors += error
            }

            override fun onScanStopped() {
                stops++
            }
        })
    }

    private fun broadcast(state: Int) {
        context.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state)
        )
        // sendBroadcast only queues delivery; idling the main looper runs it, so the next
        // assertion sees its effect.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Granted to the application, so a scan started without an attached Activity passes its
     * permission check.
     */
    private fun grant() = shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Returns null unless the callback ran before startScan2 returned; exceptions thrown by
     * startScan2 reach the caller.
     */
    private fun startScan(uuids: List<String>? = null, clear: Boolean = false): Result<Unit>? {
        var result: Result<Unit>? = null
        scanner.startScan2(uuids, false, 0, clear) { result = it }
        return result
    }

    /**
     * single() also asserts that exactly one scan is registered.
     */
    private fun scanCallback(): ScanCallback =
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()

    /** An advertisement with an optional name (type 0x09) and manufacturer data (type 0xFF). */
    private fun result(address: String, name: String?, id: Int, vararg data: Byte): ScanResult {
        // Tracing data 1, 2 with id 76 gives length 5, 0xFF, 76, 0, 1, 2: the id goes low byte
        // first.
        var bytes = byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), id.toByte(), (id shr 8).toByte()) + data
        // A name is prepended as its own record: dev adds 4, 0x09 and the three letters.
        if (name != null) bytes = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray() + bytes
        return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), -50, 0)
    }

    private fun listed() = scanner.getDevices().map { it.device.device.address }

    private fun scanned(vararg addresses: String) {
        adapter.enable()
        grant()
        startScan()
        // Each address gets the name dev, the accepted id and one data byte, so every one is
        // listed.
        addresses.forEach { scanCallback().onScanResult(1, result(it, "dev", 20563, 1)) }
    }

    // region enable, disable, state

    @Test
    fun enableTurnsTheAdapterOnAndAnswersOnceOnStateOn() {
        val results = mutableListOf<Result<Unit>>()
        // Robolectric's adapter turns on at once, but the answer waits for the STATE_ON broadcast,
        // and a second one must not answer again.
        scanner.enable { results += it }
        assertTrue(adapter.isEnabled)
        assertTrue(results.isEmpty())
        broadcast(BluetoothAdapter.STATE_ON)
        broadcast(BluetoothAdapter.STATE_ON)
        assertEquals(listOf(Result.success(Unit)), results)

        // With the adapter already on, enable answers at once without a broadcast.
        scanner.enable { results += it }
        assertEquals(2, results.count { it.isSuccess })
    }

    @Test
    fun enableListenersHearOnAndOffUntilRelease() {
        val heard = mutableListOf<Boolean>()
        scanner.addEnableListener(Consumer { heard += it })
        broadcast(BluetoothAdapter.STATE_ON)
        // Intermediate states are not reported; only on and off reach listeners, and nothing does
        // after release.
        broadcast(BluetoothAdapter.STATE_TURNING_OFF)
        broadcast(BluetoothAdapter.STATE_OFF)
        scanner.release()
        broadcast(BluetoothAdapter.STATE_ON)
        assertEquals(listOf(true, false), heard)
    }

    @Test
    @Config(shadows = [RefusingAdapter::class])
    fun refusedEnableAndDisableFail() {
        var result: Result<Unit>? = null
        scanner.enable { result = it }
        // A refused enable is reported through the Result, not thrown.
        assertTrue(result!!.exceptionOrNull() is NoAdapterException)
        // disable throws instead of answering through a callback.
        assertThrows(BleException::class.java) { scanner.disable() }
    }

    @Test
    fun disableTurnsTheAdapterOff() {
        adapter.enable()
        scanner.disable()
        assertFalse(adapter.isEnabled)
    }

    @Test
    fun stateTellsAdapterScanAndPermission() {
        // Both are false before anything starts, and hasPermission stays false until grant().
        assertEquals(false to false, scanner.getState().let { it.enabled to it.scanning })
        assertFalse(scanner.hasPermission())
        // With no addresses, scanned() just turns the adapter on, grants the permission and starts
        // a scan.
        scanned()
        assertEquals(true to true, scanner.getState().let { it.enabled to it.scanning })
        assertTrue(scanner.hasPermission())
    }

    // endregion

    // region scan, permission, stop, device list

    @Test
    fun scanListsOnlyManufacturerDataWithNames() {
        adapter.enable()
        grant()
        val uuid = UUID.randomUUID().toString()
        // The given UUID string becomes the service UUID of the scan's single filter.
        assertTrue(startScan(listOf(uuid))!!.isSuccess)
        val scan = shadowOf(adapter.bluetoothLeScanner).activeScans.single()
        assertEquals(ParcelUuid.fromString(uuid), scan.scanFilters().single().serviceUuid)

        val named = adapter.getRemoteDevice("00:00:00:00:00:02")
        // This device's name can come only from the device, since its record holds no name.
        shadowOf(named).setName("cached")
        scanCallback().onScanResult(1, result("00:00:00:00:00:01", "adv", 20563, 1, 2, 3))
        // Tracing the record: length 4, 0xFF, two id bytes with the low byte first, then data byte
        // 9.
        scanCallback().onScanResult(1, ScanResult(named, ScanRecord.parseFromBytes(byteArrayOf(4, 0xFF.toByte(), 0x53, 0x50, 9)), 0, 0))
        scanCallback().onScanResult(1, result("00:00:00:00:00:03", null, 20563, 7))
        scanCallback().onScanResult(1, result("00:00:00:00:00:04", "other", 76, 1))
        // Other ids are left out, as is manufacturer data with no bytes after the id; a device
        // with no name anywhere is listed as Unnamed.
        scanCallback().onScanResult(1, result("00:00:00:00:00:05", "empty", 20563))

        val devices = lists.last()
        assertEquals(listOf("adv", "cached", "Unnamed"), devices.map { it.name })
        // Each string is the Base64 of the data bytes after the id, in listing order.
        assertEquals(listOf("AQID", "CQ==", "Bw=="), devices.map { it.manufacturerData })
        // One list is sent per accepted result; rejected results send no list.
        assertEquals(3, lists.size)
    }

    @Test
    fun batchResultsAreListedRenamedAndStaleOnesDropped() {
        scanned("00:00:00:00:00:01")
        // Aged by 5001 so that the batch below treats this entry as stale.
        scanner.getDevices().single().lastSeen -= 5001
        // Only the first entry of this batch carries the accepted id.
        scanCallback().onBatchScanResults(
            mutableListOf(result("00:00:00:00:00:02", "b", 20563, 1), result("00:00:00:00:00:03", "c", 1, 1))
        )
        // The stale entry is dropped, and only the matching new device is listed.
        assertEquals(listOf("00:00:00:00:00:02"), listed())

        val listsBefore = lists.size
        scanCallback().onBatchScanResults(mutableListOf(result("00:00:00:00:00:02", "b", 20563, 1)))
        // An unchanged repeat sends no new list.
        assertEquals(listsBefore, lists.size)
        scanCallback().onBatchScanResults(mutableListOf(result("00:00:00:00:00:02", "renamed", 20563, 1)))
        // A new name for a listed device does send one.
        assertEquals("renamed", lists.last().single().name)
    }

    @Test
    fun scanKeepsOrClearsDevicesAndReportsFailures() {
        scanned("00:00:00:00:00:01")
        // Aged more than before, yet the assertions expect it to survive both a restart without
        // clearing and a single new result.
        scanner.getDevices().single().lastSeen -= 6000
        startScan()
        scanCallback().onScanResult(1, result("00:00:00:00:00:02", "dev", 20563, 1))
        assertEquals(2, listed().size)

        // Setting clear to true empties the list when the scan starts.
        startScan(clear = true)
        assertTrue(listed().isEmpty())

        scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        // The error message ends with the numeric failure code that was passed in.
        assertTrue(errors.single().message!!.endsWith(" 3"))
    }

    @Test
    fun scanNeedsAnEnabledAdapter() {
        // An adapter that is off makes startScan2 throw rather than answer through the Result.
        assertThrows(AdapterDisabledException::class.java) { startScan() }
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        scanner = newScanner()
        assertThrows(NoAdapterException::class.java) { startScan() }
        var result: Result<Unit>? = null
        scanner.enable { result = it }
        // Without an adapter, enable reports NoAdapterException through the Result.
        assertTrue(result!!.exceptionOrNull() is NoAdapterException)
    }

    @Test
    fun scanAsksForThePermissionThroughTheActivity() {
        adapter.enable()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        scanner.attach(activity)
        val results = mutableListOf<Result<Unit>>()
        // There is no grant() here, so the permission is requested through the attached activity,
        // with request code 1.
        scanner.startScan2(null, false, 0, false) { results += it }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        // No scan runs while the request is unanswered.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())

        // An unknown request code returns false and leaves the pending request unanswered.
        assertFalse(scanner.handlePermissionResult(2, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)))
        // Without grant(), the granted entry in the array is enough to start the scan and answer
        // success.
        assertTrue(scanner.handlePermissionResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)))
        assertTrue(results.single().isSuccess)
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)

        // A denial reports ScanStartException through the same callback.
        scanner.handlePermissionResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(results.last().exceptionOrNull() is ScanStartException)
    }

    @Test
    fun stopScanStopsAndTellsEveryone() {
        scanned()
        val states = mutableListOf<Boolean>()
        // Set after the scan started, so it hears only the stop.
        scanner.setStateConsumer { states += it }
        scanner.stopScan()
        assertEquals(listOf(false), states)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertFalse(scanner.getState().scanning)
        assertEquals(1, stops)
    }

    @Test
    fun deviceListCanBeReadRemovedRefreshedAndCleared() {
        scanned("00:00:00:00:00:01", "00:00:00:00:00:02", "00:00:00:00:00:03")
        // getDevice returns the BleDevice whose BluetoothDevice has that address.
        assertEquals("00:00:00:00:00:02", scanner.getDevice("00:00:00:00:00:02").device.address)
        scanner.removeDevice("00:00:00:00:00:02")
        assertEquals(listOf("00:00:00:00:00:01", "00:00:00:00:00:03"), listed())
        // Removal from the list also makes the id unknown to getDevice.
        assertThrows(DeviceNotFoundException::class.java) { scanner.getDevice("00:00:00:00:00:02") }

        scanner.getDevices().forEach { it.lastSeen -= 6000 }
        // The two aged entries are still there after refreshDevices, so one new result makes
        // three.
        scanner.refreshDevices()
        scanCallback().onScanResult(1, result("00:00:00:00:00:04", "dev", 20563, 1))
        assertEquals(3, listed().size)

        scanner.clearDevices()
        assertTrue(listed().isEmpty())
    }

    // endregion

    // region connect, reconnect

    /** Connects a listed device and plays its GATT side up to a discovered service. */
    private fun connected(address: String): BluetoothGatt {
        var status: Int? = null
        // connect's connectGatt call adds the gatt that the next lines read from the device
        // shadow.
        scanner.connect(context, address) { status = it }
        val device = shadowOf(scanner.getDevice(address).device)
        val gatt = device.bluetoothGatts.single()
        // Gives discovery something to find, so the services listener hears true.
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        )
        // Plays the connected event, which answers the connect callback and starts discovery.
        shadowOf(gatt).notifyConnection(address)
        assertEquals(BluetoothGatt.GATT_SUCCESS, status)
        return gatt
    }

    private fun changeValue(gatt: BluetoothGatt, value: ByteArray) {
        val characteristic = BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0)
        // Calls the three-argument form, which BleDevice forwards to the characteristic listener.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, value)
    }

    @Test
    fun connectOpensTheLinkAndHandsOnItsEvents() {
        val address = "00:00:00:00:00:01"
        scanned(address)
        val gatt = connected(address)
        // A connected device leaves the list, yet getDevice below still finds it.
        assertTrue(listed().isEmpty())
        assertTrue(scanner.getDevice(address).isConnected())
        assertEquals(listOf(address to true), connections)
        assertEquals(listOf(address to true), services)
        changeValue(gatt, byteArrayOf(5))
        assertEquals(address, values.single().first)
        assertArrayEquals(byteArrayOf(5), values.single().second)
    }

    @Test
    fun batchFoundDeviceHandsOnCharacteristicValues() {
        scanned()
        val address = "00:00:00:00:00:07"
        // A device seen only in a batch result must still be connectable.
        scanCallback().onBatchScanResults(mutableListOf(result(address, "b", 20563, 1)))
        changeValue(connected(address), byteArrayOf(6))
        assertEquals(address, values.single().first)
    }

    @Test
    fun failedOrUnknownConnectLeavesTheList() {
        val address = "00:00:00:00:00:01"
        scanned(address)
        var status: Int? = null
        scanner.connect(context, address) { status = it }
        // A failing status with a disconnected state; the connect callback gets that status
        // unchanged.
        shadowOf(scanner.getDevice(address).device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(133, status)
        // A failed attempt leaves the device listed and not connected, while an id never listed
        // throws.
        assertEquals(listOf(address), listed())
        assertFalse(scanner.getDevice(address).isConnected())
        assertThrows(DeviceNotFoundException::class.java) { scanner.connect(context, "00:00:00:00:00:09") {} }
    }

    @Test
    fun reconnectDisconnectsAndListsTheDeviceAgain() {
        val address = "00:00:00:00:00:01"
        scanned(address)
        connected(address)
        // Disconnects the device and puts it back on the list.
        scanner.reconnect(address)
        assertEquals(listOf(address), listed())
        assertFalse(scanner.getDevice(address).isConnected())
        assertEquals(listOf(address to true, address to false), connections)
        // The id is now only listed, and reconnect on it throws.
        assertThrows(DeviceNotFoundException::class.java) { scanner.reconnect(address) }
    }

    @Test
    fun deviceSideDisconnectionLeavesTheConnectedSet() {
        val address = "00:00:00:00:00:01"
        scanned(address)
        connected(address)
        // A success status with a disconnected state, as when the device ends the link.
        shadowOf(scanner.getDevice(address).device)
            .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(address to false, connections.last())
        // The device is then neither connected nor listed, so getDevice throws.
        assertThrows(DeviceNotFoundException::class.java) { scanner.getDevice(address) }
    }

    // endregion
}
