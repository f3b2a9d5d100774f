/*
 * Holds one BluetoothDevice's GATT link: connect opens it with a private callback that turns stack
 * events into the caller's plain callbacks. The connect callback answers one attempt only, while
 * the state, services and characteristic listeners stay set and are read afresh at each event. A
 * successful connection starts service discovery, and any other state change closes the gatt.
 */
package app.ble.core.model

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import app.ble.core.listener.CharacteristicListener

class BleDevice(val device: BluetoothDevice) {

    private var gatt: BluetoothGatt? = null
    /**
     * Written only by the state callback, so it is false before the first event.
     */
    private var connected = false
    private var connectCallback: ((status: Int) -> Unit)? = null
    private var connectionStateChanged: ((Boolean) -> Unit)? = null
    private var servicesDiscovered: ((Boolean) -> Unit)? = null
    private var characteristicListener: CharacteristicListener? = null

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // A connected state that comes with a failing status still counts as disconnected.
            connected = status == BluetoothGatt.GATT_SUCCESS &&
                    newState == BluetoothProfile.STATE_CONNECTED
            // Only the first change after connect answers the attempt.
            connectCallback?.invoke(status)
            // Cleared so that a later disconnect does not reach the connect caller as well.
            connectCallback = null
            connectionStateChanged?.invoke(connected)
            // A closed gatt is not reused; the next connect opens a fresh one through connectGatt.
            if (connected) gatt.discoverServices() else gatt.close()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            servicesDiscovered?.invoke(status == BluetoothGatt.GATT_SUCCESS)
        }

        // Before API 33 the stack calls only this form.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) = onCharacteristicChanged(gatt, characteristic, characteristic.value)

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            characteristicListener?.onCharacteristicValueChanged(device.address, characteristic, value)
        }
    }

    fun connect(context: Context, callback: (status: Int) -> Unit) {
        connectCallback = callback
        // The callback is stored first so that the first state event can find it.
        gatt = device.connectGatt(context, false, gattCallback)
    }

    fun disconnect() {
        // This is only a request: the flag and the listeners change when the state event arrives.
        gatt?.disconnect()
    }

    fun isConnected(): Boolean = connected

    fun setOnConnectionStateChanged(listener: (connected: Boolean) -> Unit) {
        connectionStateChanged = listener
    }

    fun setOnServicesDiscovered(listener: (discovered: Boolean) -> Unit) {
        servicesDiscovered = listener
    }

    fun setCharacteristicListener(listener: CharacteristicListener) {
        characteristicListener = listener
    }
}
