/*
 * Runs a foreground service that shows a small floating panel on top of other apps, with a mode
 * toggle, a microphone button and a server status label, and lets the user drag it or collapse it
 * to two coloured dots. The mode is kept under the `cloud_mode` key of the `chrono_capture`
 * preferences. Each mode change refreshes the panel, starts or stops CloudBridgeService and
 * AppMonitorService, and posts the new mode to the server. The mic button records AAC audio into
 * app-private m4a files and hashes each one when it stops. A coroutine polls a heartbeat endpoint
 * every 5 seconds to colour the status label. `onCreate` builds everything in order, and
 * `onDestroy` stops any recording, removes the panel and cancels every coroutine.
 */
package fr.cyvolix.capture.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import fr.cyvolix.capture.R
import fr.cyvolix.capture.utils.ServerInterceptor
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Overlay flottant simple :
 * [CERTIFIÉ/DIRECT] [MIC], repliable.
 * Déplaçable avec zone grip dédiée.
 */
class VoiceOverlayService : Service() {

    /**
     * NOTIFICATION_ID is shared by startForeground and updateNotification, so each status update
     * replaces the foreground notification instead of adding a new one.
     */
    companion object {
        private const val TAG = "VoiceOverlay"
        private const val CHANNEL_ID = "cyvolix_voice"
        private const val NOTIFICATION_ID = 1002

        // Couleurs boutons
        private const val GREEN = 0xFF22C55E.toInt()      // certifié / OK
        private const val BLUE = 0xFF3B82F6.toInt()       // direct
        private const val RED = 0xFFEF4444.toInt()         // enregistrement / erreur
        private const val YELLOW = 0xFFF59E0B.toInt()
        private const val GRAY = 0xFF9CA3AF.toInt()        // inactif
        private const val BLACK = 0xFF1A1D21.toInt()       // fond sombre
        private const val WHITE = 0xFFFFFFFF.toInt()

        /**
         * Given in dp, and converted to pixels by multiplying by the screen density in roundedBg.
         */
        private const val RADIUS = 12f    // coins arrondis
        /**
         * Given in dp, and converted to whole pixels in roundedBgWithBorder, e.g. 3 dp at density
         * 3.0 gives a 9 px stroke.
         */
        private const val BORDER = 3      // épaisseur bordure en dp
    }

    /**
     * Set in createOverlay, and used again by the drag listener and by onDestroy to move and then
     * remove the same view.
     */
    private var windowManager: WindowManager? = null
    private var overlayView: View? = null

    private var btnCertified: TextView? = null
    private var btnMic: TextView? = null
    private var mqttStatus: TextView? = null

    /**
     * Shared recording flag: set only after MediaRecorder.start() succeeds, cleared on stop, and
     * read by the timer loop, the mic button and the collapsed red dot.
     */
    private var isRecording = false
    private var recorder: MediaRecorder? = null
    /**
     * Kept after stopRecording so the finished file can be hashed; replaced at the next start.
     */
    private var currentFile: File? = null
    /**
     * Wall-clock milliseconds at start, used for both the REC timer text and the logged duration.
     */
    private var recordingStartTime: Long = 0
    /**
     * Incremented on every start attempt, including failed ones, and used in file names and in the
     * notification count.
     */
    private var fragmentCount = 0

    /**
     * Main-thread scope; SupervisorJob keeps one failed child, such as a network call, from
     * cancelling the heartbeat loop. Cancelling it in onDestroy ends the heartbeat and timer
     * loops.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Started only, never bound, so no binder is returned.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // On Android O and later the channel must exist before startForeground posts a
        // notification on it.
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification("Panel actif"))
        createOverlay()
        startHeartbeatLoop()
        Log.i(TAG, "VoiceOverlayService démarré")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs before scope.cancel and before the view is removed, so the recorder is released
        // even if the timer coroutine is still alive.
        stopRecordingIfActive()
        // Removes the view only if createOverlay got as far as creating it.
        overlayView?.let { windowManager?.removeView(it) }
        scope.cancel()
        Log.i(TAG, "VoiceOverlayService arrêté")
    }

    // === Helpers couleurs boutons ===

    private fun roundedBg(fillColor: Int, radius: Float = RADIUS): GradientDrawable {
        // Fill with rounded corners whose dp radius is scaled to pixels, e.g. RADIUS 12 at density
        // 2.0 gives 24 px corners.
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius * resources.displayMetrics.density
            setColor(fillColor)
        }
    }

    /**
     * Same as roundedBg plus an outline, with a default 16 dp radius and BORDER dp stroke, both
     * scaled by density.
     */
    private fun roundedBgWithBorder(fillColor: Int, borderColor: Int, borderDp: Int = BORDER, radius: Float = 16f): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius * resources.displayMetrics.density
            setColor(fillColor)
            setStroke((borderDp * resources.displayMetrics.density).toInt(), borderColor)
        }
    }

    /**
     * Oval with no set size, so it takes the shape of whatever view it backs.
     */
    private fun circleBg(color: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
    }

    // === Overlay ===

    private var panelExpanded: LinearLayout? = null
    /**
     * Two alternative layouts: exactly one is meant to be visible, switched by collapse() and by
     * tapping the collapsed panel.
     */
    private var panelCollapsed: LinearLayout? = null
    private var dotCert: View? = null
    private var dotRec: View? = null

    private fun createOverlay() {
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        val inflater = LayoutInflater.from(this)
        // Inflated without a parent because the view is attached directly to the WindowManager
        // below.
        overlayView = inflater.inflate(R.layout.overlay_panel, null)

        panelExpanded = overlayView?.findViewById(R.id.panelExpanded)
        panelCollapsed = overlayView?.findViewById(R.id.panelCollapsed)
        btnCertified = overlayView?.findViewById(R.id.btnCertified)
        btnMic = overlayView?.findViewById(R.id.btnMic)
        mqttStatus = overlayView?.findViewById(R.id.mqttStatus)
        dotCert = overlayView?.findViewById(R.id.dotCert)
        dotRec = overlayView?.findViewById(R.id.dotRec)
        val btnCollapse = overlayView?.findViewById<TextView>(R.id.btnCollapse)

        // Draws the saved mode and the idle mic state before any listener can fire.
        updateModeDisplay()
        updateRecordingDisplay()

        btnCollapse?.setOnClickListener { collapse() }

        // Expanding does not refresh the expanded buttons; they are updated whenever mode or
        // recording changes, so they are already current.
        panelCollapsed?.setOnClickListener {
            panelCollapsed?.visibility = View.GONE
            panelExpanded?.visibility = View.VISIBLE
        }

        // Toggle CERTIFIÉ / DIRECT
        btnCertified?.setOnClickListener {
            // An unset key reads as "direct", so the first tap on a fresh install switches to
            // certified.
            val prefs = getSharedPreferences("chrono_capture", MODE_PRIVATE)
            val current = prefs.getString("cloud_mode", "direct")
            switchMode(if (current == "certified") "direct" else "certified")
        }

        // Toggle enregistrement
        btnMic?.setOnClickListener { toggleRecording() }

        // Wrap-content window, using the overlay type on Android O and later. FLAG_NOT_FOCUSABLE
        // leaves key input and focus with the app underneath.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            // With END gravity, x is the distance from the right edge and y the distance from the
            // top, in pixels.
            gravity = Gravity.TOP or Gravity.END
            x = 20
            y = 100
        }

        // The drag listener needs the same params object that is handed to addView, because it
        // mutates x and y and pushes them back with updateViewLayout.
        setupDragListener(overlayView!!, params)
        windowManager?.addView(overlayView, params)
    }

    /**
     * Refreshes the dots on each collapse, since mode or recording may have changed while
     * expanded.
     */
    private fun collapse() {
        panelExpanded?.visibility = View.GONE
        panelCollapsed?.visibility = View.VISIBLE
        updateCollapsedDots()
    }

    /**
     * Left dot: green for certified, blue for direct. Right dot: red while recording, dark
     * otherwise.
     */
    private fun updateCollapsedDots() {
        val prefs = getSharedPreferences("chrono_capture", MODE_PRIVATE)
        val mode = prefs.getString("cloud_mode", "direct")
        dotCert?.background = circleBg(if (mode == "certified") GREEN else BLUE)
        dotRec?.background = circleBg(if (isRecording) RED else BLACK)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupDragListener(view: View, params: WindowManager.LayoutParams) {
        // Locals captured by the touch lambda, holding the panel position and finger position from
        // the last ACTION_DOWN for the whole gesture.
        var initialX = 0
        var initialY = 0
        var initialTouchX = 0f
        var initialTouchY = 0f
        var moved = false

        // Déplacement via le grip dédié, sinon via toute la vue
        val dragHandle = view.findViewById<TextView>(R.id.dragHandle)
        // Falls back to the whole panel when the layout has no dragHandle view.
        val dragTarget = dragHandle ?: view

        dragTarget.setOnTouchListener { _, event ->
            when (event.action) {
                // Returning true here is what makes the listener receive the following MOVE and UP
                // events.
                MotionEvent.ACTION_DOWN -> {
                    initialX = params.x
                    initialY = params.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    moved = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Ancrage à droite (END) : x croît vers la gauche
                    val dx = (initialTouchX - event.rawX).toInt()
                    val dy = (event.rawY - initialTouchY).toInt()
                    // A 10 px dead zone, e.g. dx = 6 and dy = 8 leaves the panel still. Once it is
                    // exceeded, moved stays true until the next ACTION_DOWN, so later small moves
                    // still track.
                    if (Math.abs(dx) > 10 || Math.abs(dy) > 10) moved = true
                    if (moved) {
                        params.x = initialX + dx
                        params.y = initialY + dy
                        windowManager?.updateViewLayout(view, params)
                    }
                    true
                }
                // Returns true only when the gesture actually moved the panel.
                MotionEvent.ACTION_UP -> {
                    // Consommé seulement si la vue a été déplacée
                    moved
                }
                else -> false
            }
        }
    }

    /**
     * Persists the mode first, so both display helpers read the new value, then starts or stops
     * the services, then notifies the server in the background.
     */
    private fun switchMode(mode: String) {
        val prefs = getSharedPreferences("chrono_capture", MODE_PRIVATE)
        prefs.edit().putString("cloud_mode", mode).apply()
        updateModeDisplay()
        updateCollapsedDots()

        val bridgeIntent = Intent(this, CloudBridgeService::class.java)
        val appMonitorIntent = Intent(this, AppMonitorService::class.java)

        // Services started with startForegroundService must themselves call startForeground soon
        // after starting, or the system stops them.
        if (mode == "certified") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(bridgeIntent)
                startForegroundService(appMonitorIntent)
            } else {
                startService(bridgeIntent)
                startService(appMonitorIntent)
            }
        } else {
            stopService(bridgeIntent)
            stopService(appMonitorIntent)
        }

        // Runs on IO. A network failure is only logged: the saved mode, the UI and the service
        // states are not rolled back.
        scope.launch(Dispatchers.IO) {
            try {
                @Suppress("DEPRECATION")
                var serial: String? = Build.SERIAL
                // If reading the serial with getSerial throws, the value sent is "unknown".
                if (serial == null) {
                    serial = try {
                        Build.getSerial()
                    } catch (e: Exception) {
                        "unknown"
                    }
                }
                // Produces e.g. {"mode":"certified","device_sn":"<serial>"}.
                val json = """{"mode":"$mode","device_sn":"$serial"}"""
                val body = json.toRequestBody("application/json".toMediaType())
                val client = OkHttpClient.Builder()
                    .addInterceptor(ServerInterceptor)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build()
                // The response is closed without being read; only an exception from the call
                // counts as a failure here.
                client.newCall(
                    Request.Builder().url("https://api.example/cloud/mode").post(body).build()
                ).execute().close()
                Log.i(TAG, "Mode changé → $mode")
            } catch (e: Exception) {
                Log.e(TAG, "Mode switch error", e)
            }
        }
    }

    private fun updateModeDisplay() {
        val prefs = getSharedPreferences("chrono_capture", MODE_PRIVATE)
        val mode = prefs.getString("cloud_mode", "direct")

        if (mode == "certified") {
            btnCertified?.background = roundedBg(GREEN)
            btnCertified?.setTextColor(WHITE)
            btnCertified?.text = "CERTIFIÉ"
        } else {
            btnCertified?.background = roundedBg(BLUE)
            btnCertified?.setTextColor(WHITE)
            btnCertified?.text = "DIRECT"
        }
    }

    /**
     * The mic text is only reset when idle; while recording, the timer coroutine writes "REC
     * mm:ss" into it each second.
     */
    private fun updateRecordingDisplay() {
        if (isRecording) {
            btnMic?.background = roundedBg(RED)
            btnMic?.setTextColor(WHITE)
        } else {
            btnMic?.background = roundedBg(BLACK)
            btnMic?.setTextColor(GRAY)
            btnMic?.text = "MIC"
        }
        updateCollapsedDots()
    }

    // === MQTT pulse ===

    private fun startHeartbeatLoop() {
        // Runs on Main, with the first check 5 seconds after start. Each tick launches a separate
        // IO request, so a slow server does not delay the next tick. It only stops when the scope
        // is cancelled.
        scope.launch {
            while (true) {
                delay(5000)
                checkHeartbeat()
            }
        }
    }

    private fun checkHeartbeat() {
        scope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient.Builder()
                    .addInterceptor(ServerInterceptor)
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()
                val request = Request.Builder()
                    .url("https://api.example/cloud/heartbeat-status")
                    .get()
                    .build()
                // An absent body becomes "{}", so optBoolean returns false and the label shows
                // OFF.
                val response = client.newCall(request).execute()
                val json = JSONObject(response.body?.string() ?: "{}")
                val connected = json.optBoolean("connected", false)

                withContext(Dispatchers.Main) {
                    if (connected) {
                        mqttStatus?.text = "OK"
                        mqttStatus?.setTextColor(WHITE)
                        mqttStatus?.background = roundedBg(GREEN)
                    } else {
                        mqttStatus?.text = "OFF"
                        mqttStatus?.setTextColor(WHITE)
                        mqttStatus?.background = roundedBg(RED)
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a timeout or a body that is not JSON, shows the neutral
                // "..." state rather than OFF.
                withContext(Dispatchers.Main) {
                    mqttStatus?.text = "..."
                    mqttStatus?.setTextColor(WHITE)
                    mqttStatus?.background = roundedBg(0xFF44403C.toInt())
                }
            }
        }
    }

    // === Enregistrement vocal ===

    private fun toggleRecording() {
        if (isRecording) stopRecording() else startRecording()
    }

    private fun startRecording() {
        try {
            // Incremented before anything can fail, so a failed start still uses up a file number.
            fragmentCount++
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            // App-private directory, created on first use; mkdirs is harmless when it already
            // exists.
            val dir = File(filesDir, "voice_observations").apply { mkdirs() }
            // Names look like obs_<yyyyMMdd_HHmmss>_<count>.m4a; the counter keeps two starts in
            // the same second apart.
            currentFile = File(dir, "obs_${timestamp}_${fragmentCount}.m4a")

            // MediaRecorder needs this order: source, then output format, then encoder and its
            // settings, then output file, then prepare before start.
            @Suppress("DEPRECATION")
            MediaRecorder().also { recorder = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(22050)
                setAudioEncodingBitRate(64000)
                setOutputFile(currentFile!!.absolutePath)
                prepare()
                start()
            }

            // Set only after start() returned, so the catch block below never sees a half-running
            // recording marked as active.
            isRecording = true
            recordingStartTime = System.currentTimeMillis()
            updateRecordingDisplay()
            updateNotification("Enregistrement en cours...")

            // Updates the button once a second, e.g. 75 s elapsed gives "REC 01:15". The loop
            // exits on the first tick after isRecording turns false.
            scope.launch {
                while (isRecording) {
                    val elapsed = (System.currentTimeMillis() - recordingStartTime) / 1000
                    btnMic?.text = "REC %02d:%02d".format(elapsed / 60, elapsed % 60)
                    delay(1000)
                }
            }

            Log.i(TAG, "Enregistrement démarré: ${currentFile?.name}")
        } catch (e: Exception) {
            // Releases the partly configured recorder and resets the button to MIC.
            Log.e(TAG, "Échec démarrage enregistrement", e)
            recorder?.release()
            recorder = null
            isRecording = false
            updateRecordingDisplay()
        }
    }

    private fun stopRecording() {
        try {
            recorder?.apply {
                // stop() throws when no audio has been received yet, as when the recording is
                // stopped right after it started. The recorder is released all the same.
                try { stop() } catch (e: RuntimeException) { Log.w(TAG, "Enregistrement trop court", e) }
                release()
            }
            recorder = null
            isRecording = false
            updateRecordingDisplay()
            // Shows the running total of start attempts, e.g. "3 observation(s) vocale(s)".
            updateNotification("$fragmentCount observation(s) vocale(s)")

            // Duration is measured up to this point. Only the first 16 hex characters of the hash
            // are logged.
            currentFile?.let { file ->
                if (file.exists()) {
                    val hash = sha256File(file)
                    val duration = (System.currentTimeMillis() - recordingStartTime) / 1000
                    Log.i(TAG, "Enregistrement sauvegardé: ${file.name} durée=${duration}s hash=${hash.take(16)}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Échec arrêt enregistrement", e)
        }
    }

    /**
     * Shutdown-only cleanup: skips the UI, notification and hashing work, since the panel is about
     * to be removed.
     */
    private fun stopRecordingIfActive() {
        if (isRecording) {
            try {
                recorder?.apply { try { stop() } finally { release() } }
                recorder = null
                isRecording = false
            } catch (e: Exception) {
                Log.e(TAG, "Cleanup enregistrement", e)
            }
        }
    }

    /**
     * Streams the file in 8 KB chunks, so large recordings are never loaded whole into memory.
     */
    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // === Notifications ===

    private fun createNotificationChannel() {
        // Channels exist only from Android O. Low importance posts without sound, and creating an
        // existing channel again leaves it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, "Observations vocales",
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = "Panel flottant ChronoCapture RC DJI" }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    /**
     * Marked ongoing so the user cannot swipe away the foreground service's notification.
     */
    private fun buildNotification(text: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("ChronoCapture — Panel RC DJI")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .build()
    }

    /**
     * Re-posting under the same id replaces the current foreground notification text.
     */
    private fun updateNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIFICATION_ID, buildNotification(text))
    }
}
