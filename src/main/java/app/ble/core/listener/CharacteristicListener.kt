/*
 * Hands the host each changed characteristic value with its device's id.
 */
package app.ble.core.listener

import android.bluetooth.BluetoothGattCharacteristic

fun interface CharacteristicListener {
    fun onCharacteristicValueChanged(
        deviceId: String,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    )
}
