package fr.cyvolix.capture.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import fr.cyvolix.capture.data.AppDatabase
import fr.cyvolix.capture.data.PhotoEntity
import fr.cyvolix.capture.utils.ServerInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * File d'envoi des photos : envoie une à une les photos en attente (et, à chaque nouveau
 * démarrage, celles restées en erreur), puis s'arrête quand il n'en reste plus.
 */
class UploadQueueService : Service() {

    companion object {
        private const val TAG = "UploadQueue"
        private const val PREFS_NAME = "chrono_capture"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val UPLOAD_URL = "https://tracking.example/api/device/photos"

        @Volatile
        private var running = false

        /** Démarre le service, sauf s'il tourne déjà. */
        fun startIfNeeded(context: Context) {
            if (running) return
            context.startService(Intent(context, UploadQueueService::class.java))
        }
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var queueJob: Job? = null

    private val httpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(ServerInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (queueJob?.isActive != true) {
            queueJob = scope.launch {
                drainQueue()
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        scope.cancel()
        super.onDestroy()
    }

    private fun drainQueue() {
        val token = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_AUTH_TOKEN, null)
        if (token.isNullOrBlank()) {
            Log.w(TAG, "Pas de token — file d'envoi arrêtée")
            return
        }
        val dao = AppDatabase.getInstance(applicationContext).photoDao()
        dao.updateStatusWhere(from = "error", to = "pending")
        while (true) {
            val photo = dao.getNextWithStatus("pending") ?: break
            dao.updateStatus(photo.id, "uploading")
            val status = if (upload(photo, token)) "synced" else "error"
            dao.updateStatus(photo.id, status)
            Log.d(TAG, "Photo #${photo.seqNumber} → $status")
        }
    }

    private fun upload(photo: PhotoEntity, token: String): Boolean = try {
        val file = File(photo.localPath)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", file.name, file.asRequestBody("image/jpeg".toMediaType()))
            .addFormDataPart("sha256", photo.sha256)
            .addFormDataPart("seq_number", photo.seqNumber.toString())
            .apply {
                photo.missionId?.let { addFormDataPart("mission_id", it.toString()) }
                photo.chantierId?.let { addFormDataPart("chantier_id", it.toString()) }
            }
            .build()
        httpClient.postWithToken(UPLOAD_URL, token, body)
    } catch (e: Exception) {
        Log.e(TAG, "Échec envoi ${photo.localPath} : ${e.message}")
        false
    }
}
