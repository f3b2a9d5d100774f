/*
 * Walks a BleScanner through one session under Robolectric, with printing listeners: attach,
 * enable, start a scan, answer its permission request, feed three advertisements, then stop and
 * release. The order matters: enable answers only once the STATE_ON broadcast is delivered, and
 * the scan callback exists only after handlePermissionResult.
 */
package app.ble.example

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.ble.core.listener.ScanResultCallback
import app.ble.core.model.BleException
import app.ble.core.model.DiscoveredDevice
import app.ble.scan.BleScanner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host app's part, under Robolectric: its shadows play the radio and three advertising
 * devices. Not in the default test run; the README says how to start it.
 */
@RunWith(RobolectricTestRunner::class)
class ScanExample {

    @Test
    fun run() {
        // setup() drives the activity to the resumed state.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val scanner = BleScanner(
            activity,
            { id, connected -> println("$id connected: $connected") },
            { id, characteristic, _ -> println("$id changed ${characteristic.uuid}") },
            { id, discovered -> println("$id services discovered: $discovered") }
        )
        // Set before scanning so that the first discovered list is printed.
        scanner.setResultCallback(object : ScanResultCallback {
            override fun onDevicesDiscovered(devices: List<DiscoveredDevice>) {
                println("Discovered:")
                devices.forEach {
                    // it.device is the BleDevice, and its device is the BluetoothDevice whose
                    // address is printed.
                    println("  ${it.device.device.address} ${it.name} data=${it.manufacturerData}")
                }
            }

            override fun onScanError(error: BleException) = println("Scan error: ${error.message}")

            override fun onScanStopped() = println("Scan stopped")
        })
        scanner.attach(activity)

        scanner.enable { println("Enable: $it") }
        // The radio announces that it is on.
        activity.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
        )
        // Delivers the queued broadcast; without it, the enable callback never prints.
        shadowOf(Looper.getMainLooper()).idle()

        // Passing true empties the device list before the scan starts.
        scanner.startScan2(null, false, 0, true) { println("Scan start: $it") }
        // The user grants the location permission that the scanner asked for.
        val request = shadowOf(activity).lastRequestedPermission
        println("Asked for ${request.requestedPermissions.joinToString()}")
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // 0 equals PackageManager.PERMISSION_GRANTED; this call is what actually starts the scan.
        scanner.handlePermissionResult(request.requestCode, request.requestedPermissions, intArrayOf(0))

        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // single() fails unless exactly one scan callback is registered.
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        // Name (type 0x09) and manufacturer data (type 0xFF, id 20563 little-endian, then data).
        val advertisements = mapOf(
            "00:11:22:33:44:01" to byteArrayOf(5, 0x09, 'T'.code.toByte(), 'a'.code.toByte(), 'g'.code.toByte(), '1'.code.toByte(),
                5, 0xFF.toByte(), 0x53, 0x50, 0x01, 0x02),
            "00:11:22:33:44:02" to byteArrayOf(5, 0xFF.toByte(), 0x53, 0x50, 0x0A, 0x0B),
            "00:11:22:33:44:03" to byteArrayOf(5, 0xFF.toByte(), 0x4C, 0x00, 0x01, 0x02)
        )
        // Tracing the first record: length 5, type 0x09 and four name bytes, then length 5, type
        // 0xFF, the two id bytes and two data bytes. The third record carries another id, so, by
        // what BleScannerTest checks, only the first two are listed, the second as Unnamed.
        advertisements.forEach { (address, bytes) ->
            callback.onScanResult(
                1, ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), -60, 0)
            )
        }
        // stopScan prints through onScanStopped; release then stops the scanner hearing adapter
        // broadcasts.
        scanner.stopScan()
        scanner.release()
    }
}
