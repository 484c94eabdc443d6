/*
 * Holds one immutable snapshot of device conditions. Every field has a default of false, null, an
 * empty list or zero, so a snapshot can be built from only the readings that are known.
 */
package fr.cyvolix.capture.services

data class DeviceState(
    val vpnActive: Boolean = false,
    val airplaneMode: Boolean = false,
    val nfcEnabled: Boolean = false,
    val wifiSsid: String? = null,
    val ipAddress: String? = null,
    val carrier: String? = null,
    val networkType: String? = null,
    val accessibilityServices: List<String> = emptyList(),
    val uptimeMinutes: Long = 0,
    val freeStorageMb: Long = 0,
    val totalStorageMb: Long = 0,
    val ramUsedMb: Long = 0,
    val ramTotalMb: Long = 0
)
