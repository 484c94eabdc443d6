/*
 * Scores how far the device can be trusted by checking ten signals (GPS, radios, developer
 * settings, mock location, screen lock, battery, patch age, build tags), each worth a fixed number
 * of points. It also gathers running processes and a network, storage and memory snapshot.
 * evaluate builds everything in one pass and publishes it as a single TrustScore through a
 * StateFlow. Collectors see the default TrustScore() until the first evaluate call, and each later
 * call replaces the whole value.
 */
package fr.cyvolix.capture.services

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.KeyguardManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TrustScoreService(private val context: Context) {

    /**
     * Only evaluate writes this, and it replaces the whole value at once, so observers never see a
     * half-built score.
     */
    private val _score = MutableStateFlow(TrustScore())
    val score: StateFlow<TrustScore> = _score.asStateFlow()

    @SuppressLint("HardwareIds", "SecurityException", "MissingPermission")
    fun evaluate(location: Location?) {
        val criteria = mutableListOf<TrustCriterion>()

        // GPS
        val gpsPrecision = location?.accuracy ?: -1f
        // Finer GPS accuracy earns more points: 8m gives 15, 32.5m gives 10 and 120m gives 5. A
        // null location gives 0. The criterion passes only at 10 points or more.
        val gpsPts = when { location != null && gpsPrecision < 10f -> 15; location != null && gpsPrecision < 50f -> 10; location != null -> 5; else -> 0 }
        criteria.add(TrustCriterion("gps", "GPS", gpsPts, 15, gpsPts >= 10, if (location != null) "Précision : ${gpsPrecision.toInt()}m" else "Inactif"))

        // Bluetooth
        @Suppress("DEPRECATION")
        val btOn = try { (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.isEnabled ?: false } catch (_: SecurityException) { false }
        // Unlike WiFi, Bluetooth earns its points only when it is off. If reading the adapter
        // throws a SecurityException, Bluetooth counts as off and earns the full 10.
        val btPts = if (!btOn) 10 else 0    // Bluetooth ON = suspect
        criteria.add(TrustCriterion("bluetooth", "Bluetooth", btPts, 10, !btOn, if (btOn) "Actif" else "Désactivé"))

        // WiFi
        @Suppress("DEPRECATION")
        val wifiOn = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.isWifiEnabled ?: false
        val wifiPts = if (wifiOn) 5 else 0
        criteria.add(TrustCriterion("wifi", "WiFi", wifiPts, 5, wifiOn, if (wifiOn) "Activé" else "Désactivé"))

        // Developer options
        val devOpts = Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
        val devPts = if (!devOpts) 15 else 0
        criteria.add(TrustCriterion("developer", "Options développeur", devPts, 15, !devOpts, if (devOpts) "ACTIVÉES" else "Désactivées"))

        // USB debugging
        val adbOn = Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) != 0
        val adbPts = if (!adbOn) 10 else 0
        criteria.add(TrustCriterion("usb_debug", "Débogage USB", adbPts, 10, !adbOn, if (adbOn) "ACTIF" else "Désactivé"))

        // Mock location
        @Suppress("DEPRECATION")
        val mockAllowed = Settings.Secure.getString(context.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION)
        // Either signal is enough to zero this criterion: the fix itself comes from a mock
        // provider, or the legacy setting holds any non-empty value other than "0".
        val mockDetected = (location?.isFromMockProvider == true) || (mockAllowed != null && mockAllowed != "0" && mockAllowed.isNotEmpty())
        val mockPts = if (!mockDetected) 10 else 0
        criteria.add(TrustCriterion("mock_location", "Fausse localisation", mockPts, 10, !mockDetected, if (mockDetected) "DÉTECTÉE" else "Non détectée"))

        // Screen lock
        val locked = try {
            val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            km.isKeyguardSecure
        } catch (_: Exception) { false }
        val lockPts = if (locked) 5 else 0
        criteria.add(TrustCriterion("screen_lock", "Verrouillage écran", lockPts, 5, locked, if (locked) "Configuré" else "Non configuré"))

        // Battery
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val bat = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // A reading of exactly 20 earns nothing. Only 21 or above passes.
        val batPts = if (bat > 20) 5 else 0
        criteria.add(TrustCriterion("battery", "Batterie", batPts, 5, bat > 20, "$bat%"))

        // Security patch
        val patch = Build.VERSION.SECURITY_PATCH
        // The patch passes only if it parses as yyyy-MM-dd and is newer than now minus 90 days. An
        // unparseable string, a null result or an exception all give false.
        val patchOk = try { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(patch)?.after(Date(System.currentTimeMillis() - 90L * 86400000)) ?: false } catch (_: Exception) { false }
        val patchPts = if (patchOk) 5 else 0
        criteria.add(TrustCriterion("patch", "Patch sécurité", patchPts, 5, patchOk, patch))

        // Build tags
        val tags = Build.TAGS ?: ""
        val integrity = tags.contains("release-keys")
        // A build without release-keys still earns 5 of its 10 points. The detail text then shows
        // at most the first 20 characters of the tags.
        val integPts = if (integrity) 10 else 5
        criteria.add(TrustCriterion("bootloader", "Build intègre", integPts, 10, integrity, if (integrity) "Release keys" else tags.take(20)))

        // Collect app and device state
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Each process's importance is mapped to a French label, and any importance not listed
        // falls into "arriere-plan". A null process list or a thrown exception gives an empty
        // list.
        val runningApps = try {
            @Suppress("DEPRECATION")
            am.runningAppProcesses?.map { RunningAppInfo(it.processName, when (it.importance) {
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "premier-plan"
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "visible"
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "service"
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED -> "cache"
                else -> "arriere-plan"
            }) } ?: emptyList()
        } catch (_: Exception) { emptyList() }

        val deviceState = collectDeviceState()

        // The maximum points sum to 90 across the ten criteria. For example, if every criterion
        // passes except the build tags, the total is 85, so 85*100/90 = 94.4, which truncates to
        // 94.
        val total = criteria.sumOf { it.points }; val max = criteria.sumOf { it.maxPoints }
        // The max > 0 guard prevents division by zero. The clamp keeps the result between 0 and
        // 100.
        val score = if (max > 0) ((total * 100f) / max).toInt().coerceIn(0, 100) else 0
        // The list size is passed alongside the list, so it always matches the apps shown.
        _score.value = TrustScore(score, 100, criteria, runningApps, runningApps.size, deviceState)
    }

    @SuppressLint("HardwareIds")
    private fun collectDeviceState(): DeviceState {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The VPN flag is true if any current network reports a VPN transport. Any exception gives
        // false.
        val vpnActive = try { cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true } } catch (_: Exception) { false }
        val airplaneMode = Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
        val nfcEnabled = try { NfcAdapter.getDefaultAdapter(context)?.isEnabled ?: false } catch (_: Exception) { false }

        @Suppress("DEPRECATION")
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val wifiInfo = try { wm?.connectionInfo } catch (_: Exception) { null }
        // The quotes that WifiManager places around the SSID are stripped.
        val wifiSsid = try { wifiInfo?.ssid?.replace("\"", "") } catch (_: Exception) { null }
        val ipAddress = try {
            val ip = wifiInfo?.ipAddress ?: 0
            // WifiManager stores the address with its low byte first, so the bytes are read from
            // low to high. For example, 0x0100A8C0 becomes 192.168.0.1. A value of 0 means no
            // address, which gives null.
            if (ip != 0) "${ip and 0xFF}.${(ip shr 8) and 0xFF}.${(ip shr 16) and 0xFF}.${(ip shr 24) and 0xFF}" else null
        } catch (_: Exception) { null }

        val telMgr = try { context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager } catch (_: Exception) { null }
        val simOper = telMgr?.networkOperatorName
        val netType = try {
            // A missing TelephonyManager, or any network type not listed, gives "inconnu". Null
            // results only when reading the type throws.
            when (telMgr?.dataNetworkType) {
                TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA -> "3G"
                TelephonyManager.NETWORK_TYPE_EDGE -> "2G"
                else -> "inconnu"
            }
        } catch (_: Exception) { null }

        val a11yServices = try {
            // The setting holds enabled services separated by colons. Blank pieces are dropped,
            // and a null setting gives an empty list.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                ?.split(":")?.filter { it.isNotBlank() } ?: emptyList()
        } catch (_: Exception) { emptyList() }

        // Uptime is elapsed realtime in whole minutes, truncated by integer division.
        val uptimeMin = SystemClock.elapsedRealtime() / 60000
        val stat = StatFs(Environment.getDataDirectory().path)
        // Storage and RAM figures are whole mebibytes, truncated by integer division, so 1.9 MiB
        // reports as 1.
        val freeMb = stat.availableBytes / (1024 * 1024)
        val totalMb = stat.totalBytes / (1024 * 1024)
        val memInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memInfo)
        val ramTotalMb = memInfo.totalMem / (1024 * 1024)
        // Used RAM is the total minus what the system reports as available, so it includes memory
        // the system could reclaim.
        val ramUsedMb = (memInfo.totalMem - memInfo.availMem) / (1024 * 1024)

        return DeviceState(vpnActive, airplaneMode, nfcEnabled, wifiSsid, ipAddress, simOper, netType, a11yServices, uptimeMin, freeMb, totalMb, ramUsedMb, ramTotalMb)
    }
}
