/*
 * Starts the app's background services after a boot, using state stored in the private
 * "chrono_capture" preferences. A non-blank auth token gates everything. With a token, the upload
 * queue starts first, then the device context is detected. The overlay and flight-log sync are
 * each decided on their own stored flag, and only inside the RC_DJI branch. Nothing is retried
 * here: each start happens once per boot broadcast.
 */
package fr.cyvolix.capture.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import fr.cyvolix.capture.services.FlightLogSyncService
import fr.cyvolix.capture.services.UploadQueueService
import fr.cyvolix.capture.services.VoiceOverlayService
import fr.cyvolix.capture.utils.DeviceContext
import fr.cyvolix.capture.utils.DeviceContextDetector

/**
 * Démarre automatiquement les services ChronoCapture au boot du device, si un token auth est présent.
 *
 * - [UploadQueueService] toujours
 * - [VoiceOverlayService] uniquement si le contexte détecté est [DeviceContext.RC_DJI] et l'overlay activé
 * - [FlightLogSyncService] uniquement en contexte [DeviceContext.RC_DJI] et si le consentement pilote existe
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"
        private const val PREFS_NAME = "chrono_capture"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_FLIGHT_LOG_CONSENT = "flight_log_sync_consent"
        private const val KEY_OVERLAY_ENABLED = "overlay_enabled"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered to this receiver is dropped, so only a completed boot
        // triggers startup.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key and a null value both become an empty string, so one blank check covers
        // absent, empty and whitespace-only tokens.
        val token = prefs.getString(KEY_AUTH_TOKEN, "") ?: ""

        if (token.isBlank()) {
            Log.d(TAG, "Boot: pas de token auth — services non démarrés")
            return
        }

        Log.i(TAG, "Boot: démarrage des services ChronoCapture")

        // 1. UploadQueueService — toujours
        UploadQueueService.startIfNeeded(context)

        // 2. VoiceOverlayService — seulement en contexte RC_DJI
        val deviceContext = DeviceContextDetector.detect(context)
        Log.i(TAG, "Boot: contexte détecté = $deviceContext")

        if (deviceContext == DeviceContext.RC_DJI) {
            // The overlay defaults to enabled, so a device that never stored the flag still gets
            // it.
            val overlayEnabled = prefs.getBoolean(KEY_OVERLAY_ENABLED, true)
            if (overlayEnabled) {
                try {
                    val overlayIntent = Intent(context, VoiceOverlayService::class.java)
                    // From API 26, a background start needs startForegroundService, and the
                    // service must then promote itself to the foreground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(overlayIntent)
                    } else {
                        context.startService(overlayIntent)
                    }
                    Log.i(TAG, "Boot: VoiceOverlayService démarré")
                } catch (e: Exception) {
                    Log.e(TAG, "Boot: échec démarrage VoiceOverlayService", e)
                }
            }

            // 3. FlightLogSyncService — seulement si consentement pilote existant
            val flightLogConsent = prefs.getBoolean(KEY_FLIGHT_LOG_CONSENT, false)
            if (flightLogConsent) {
                FlightLogSyncService.start(context)
                Log.i(TAG, "Boot: FlightLogSyncService démarré")
            }
        }
    }
}
