package fr.cyvolix.capture.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import fr.cyvolix.capture.utils.ServerInterceptor
import fr.cyvolix.capture.utils.deviceSerial
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Mode certifié : envoie le battement de cœur de l'appareil (son numéro de série) au cloud toutes
 * les quelques secondes ; c'est ce que /cloud/heartbeat-status rapporte ensuite.
 */
class CloudBridgeService : Service() {

    companion object {
        private const val TAG = "CloudBridge"
        private const val NOTIFICATION_ID = 1003
        private const val HEARTBEAT_INTERVAL_MS = 5_000L
        private const val HEARTBEAT_URL = "https://cloud.example/cloud/heartbeat"
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(ServerInterceptor)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForegroundWith("cyvolix_cloud", "Pont cloud", NOTIFICATION_ID, "Mode certifié actif")
        scope.launch {
            while (isActive) {
                sendHeartbeat()
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun sendHeartbeat() {
        try {
            val json = JSONObject().put("device_sn", deviceSerial()).toString()
            val request = Request.Builder().url(HEARTBEAT_URL)
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            httpClient.newCall(request).execute().close()
        } catch (e: Exception) {
            Log.w(TAG, "Heartbeat non envoyé : ${e.message}")
        }
    }
}
