/*
 * Gives each scanner failure its own subclass of one base, so callers can catch BleException or a
 * single case.
 */
package app.ble.core.model

open class BleException(message: String) : Exception(message)

class NoAdapterException : BleException("Bluetooth adapter is not available.")

class AdapterDisabledException : BleException("Bluetooth adapter is disabled.")

class ScanStartException : BleException("Scan could not start: location permission denied.")

class DeviceNotFoundException(deviceId: String) : BleException("Device $deviceId not found.")
