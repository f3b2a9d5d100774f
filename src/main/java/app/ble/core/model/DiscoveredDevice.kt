package app.ble.core.model

/** A listed scan result: [manufacturerData] is the Base64 of its manufacturer id 20563 data. */
class DiscoveredDevice(
    val device: BleDevice,
    val manufacturerData: String,
    var name: String,
    var lastSeen: Long
)
