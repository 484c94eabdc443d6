/*
 * Runs a camera screen that takes photos with CameraX and stamps each one with mission, location,
 * sensor and trust data before recording it for upload. onCreate builds the services, then either
 * switches to a DJI Pilot mode with no native camera or starts the preview, a location request and
 * the shutter controls. onResume and onPause start and stop sensor collection and the two UI
 * observers. A shutter press reserves a sequence number and saves the JPEG. processCapturedPhoto
 * then hashes the file, writes EXIF, hashes it again, inserts a "pending" row and starts the
 * upload queue. Shared preferences hold the active mission, the chantier and the sequence counter,
 * and several methods read them.
 */
package fr.cyvolix.capture

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.animation.AlphaAnimation
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import fr.cyvolix.capture.data.AppDatabase
import fr.cyvolix.capture.data.PhotoEntity
import fr.cyvolix.capture.databinding.ActivityCameraBinding
import fr.cyvolix.capture.services.ExifEnrichmentService
import fr.cyvolix.capture.services.SensorData
import fr.cyvolix.capture.services.SensorService
import fr.cyvolix.capture.services.TrustScore
import fr.cyvolix.capture.services.TrustScoreService
import fr.cyvolix.capture.services.UploadQueueService
import fr.cyvolix.capture.utils.Sha256Utils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * currentLocation is written only by startLocationUpdates and read at capture time, so a photo
 * taken before a fix arrives carries null coordinates.
 */
class CameraActivity : AppCompatActivity() {

    /**
     * These preference keys are shared by the shutter, the pipeline and the header display;
     * renaming one leaves values stored under the old key unread.
     */
    companion object {
        private const val TAG = "ChronoCapture"
        private const val PREFS_NAME = "chrono_capture"
        private const val KEY_SEQ_NUMBER = "seq_number"
        private const val KEY_ACTIVE_MISSION_ID = "active_mission_id"
        private const val KEY_ACTIVE_MISSION_NAME = "active_mission_name"
        private const val KEY_ACTIVE_CHANTIER_ID = "active_chantier_id"
        private const val KEY_ACTIVE_CHANTIER_NAME = "active_chantier_name"
        private const val KEY_AUTH_TOKEN = "auth_token"
        /**
         * This is the JPEG quality on a 0–100 scale, handed to the ImageCapture builder.
         */
        private const val JPEG_QUALITY = 95
        /**
         * The thumbnail stays fully shown for this long after its 300 ms fade-in starts, then
         * fades out.
         */
        private const val THUMBNAIL_DURATION_MS = 2000L
        // Packages possibles de DJI Pilot
        private const val DJI_PILOT_PACKAGE_1 = "dji.industry.pilot"
        private const val DJI_PILOT_PACKAGE_2 = "dji.pilot"
    }

    private lateinit var binding: ActivityCameraBinding
    private lateinit var cameraExecutor: ExecutorService
    /**
     * This stays null until startCamera's listener runs; capturePhoto returns silently while it is
     * null, so presses before the camera is ready, or in DJI mode, do nothing.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var currentLocation: Location? = null
    private lateinit var sensorService: SensorService
    private lateinit var trustScoreService: TrustScoreService
    /**
     * Both jobs are cancelled and cleared in onPause, so each onResume starts exactly one
     * collector per flow.
     */
    private var sensorJob: Job? = null
    private var trustJob: Job? = null

    /**
     * Activity result launchers must be registered before the activity is started, hence the field
     * initializer; if the user refuses the camera, the screen closes.
     */
    private val cameraPermissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startCamera()
        } else {
            Log.e(TAG, "Permission caméra refusée")
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // takePicture delivers its callbacks here, so onImageSaved runs off the main thread; the
        // executor is shut down in onDestroy.
        cameraExecutor = Executors.newSingleThreadExecutor()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        sensorService = SensorService(this)
        trustScoreService = TrustScoreService(this)

        // Si DJI Pilot est installé, on bascule en mode DJI — PAS de caméra native
        if (isDjiPilotInstalled()) {
            showDjiMode()
            // Returning here skips the header, camera, location and shutter setup, so imageCapture
            // stays null and a volume-down press reaches capturePhoto but stops at its null check.
            return
        }

        displayMissionHeader()

        if (hasCameraPermission()) {
            startCamera()
        } else {
            cameraPermissionRequest.launch(Manifest.permission.CAMERA)
        }

        // Only one fix is requested per onCreate; nothing in this class refreshes currentLocation
        // afterwards.
        startLocationUpdates()
        setupCapture()
    }

    override fun onResume() {
        super.onResume()

        // Démarrer la collecte capteurs
        sensorService.start()

        // Observer les données capteurs et mettre à jour l'UI
        sensorJob = lifecycleScope.launch {
            sensorService.data.collect { data -> updateSensorUI(data) }
        }

        // Observer le score de fiabilité
        trustJob = lifecycleScope.launch {
            // The score flow's current value is also read synchronously by capturePhoto,
            // independent of this collector.
            trustScoreService.score.collect { ts -> updateTrustUI(ts) }
        }

        // Recalcul initial avec la dernière position connue
        trustScoreService.evaluate(currentLocation)
    }

    override fun onPause() {
        super.onPause()
        // Sensors stop before the collectors are cancelled; the next onResume restarts both.
        sensorService.stop()
        sensorJob?.cancel()
        sensorJob = null
        trustJob?.cancel()
        trustJob = null
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    // Volume bas = déclencheur physique
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // Returning true consumes the key, so volume-down takes a photo instead of changing the
        // volume; all other keys get default handling.
        if (keyCode == android.view.KeyEvent.KEYCODE_VOLUME_DOWN) {
            capturePhoto()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    private fun setupCapture() {
        binding.btnCapture.setOnClickListener { capturePhoto() }

        // Miniature → ouvre GalleryActivity
        binding.btnGalleryThumb.setOnClickListener {
            startActivity(Intent(this, GalleryActivity::class.java))
        }

        updateSeqNumberDisplay()
    }

    private fun startCamera() {
        // The listener runs on the main executor, so binding the use cases and touching the
        // preview view happen on the main thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(binding.previewView.surfaceProvider)
                }

                imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setJpegQuality(JPEG_QUALITY)
                    .build()

                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                // Unbinding first means a repeated call never leaves earlier use cases bound;
                // bindToLifecycle then ties the camera to this activity's lifecycle.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageCapture
                )

                Log.d(TAG, "Caméra initialisée")
            } catch (e: Exception) {
                // Failures are only logged and the screen stays open without a working camera.
                Log.e(TAG, "Erreur initialisation caméra : ${e.message}")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun capturePhoto() {
        val imageCapture = imageCapture ?: return

        // Vibration de confirmation
        vibrate()

        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // -1 is the "no mission" marker and becomes null, which buildFileName writes as FREE.
        val missionId    = prefs.getInt(KEY_ACTIVE_MISSION_ID, -1).takeIf { it != -1 }
        // The counter defaults to 1 when it has never been written.
        val seqNumber    = prefs.getInt(KEY_SEQ_NUMBER, 1)
        // The number is taken at once, so a second shutter press before this pipeline ends gets
        // the next number and file name.
        prefs.edit().putInt(KEY_SEQ_NUMBER, seqNumber + 1).apply()
        val sensorSnapshot = sensorService.snapshot()
        // A score of 0 is stored as null, matching updateTrustUI, which treats 0 as "not
        // computed".
        val trustScore   = trustScoreService.score.value.score.takeIf { it > 0 }

        // For example, mission 12 and seq 7 give CS_yyyyMMdd_12_0007.jpg with today's date; with
        // no mission they give CS_yyyyMMdd_FREE_0007.jpg.
        val fileName  = buildFileName(missionId, seqNumber)
        val photoFile = createPhotoFile(fileName)

        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        // The file path, mission, number, sensor snapshot and score are all fixed before the
        // asynchronous save, so later changes cannot alter this photo's metadata.
        imageCapture.takePicture(
            outputOptions,
            cameraExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    Log.d(TAG, "Photo sauvegardée : ${photoFile.absolutePath}")
                    processCapturedPhoto(photoFile, missionId, seqNumber, sensorSnapshot, trustScore)
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.e(TAG, "Erreur capture : ${exception.message}")
                }
            }
        )
    }

    @Suppress("UnsafeOptInUsageError")
    private fun processCapturedPhoto(
        file: File,
        missionId: Int?,
        seqNumber: Int,
        sensorData: SensorData?,
        trustScore: Int?
    ) {
        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed,
        // so a pipeline still in progress at that moment stops midway.
        lifecycleScope.launch {
            try {
                val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                val chantierId   = prefs.getInt(KEY_ACTIVE_CHANTIER_ID, -1).takeIf { it != -1 }
                val missionName  = prefs.getString(KEY_ACTIVE_MISSION_NAME, null)
                val chantierName = prefs.getString(KEY_ACTIVE_CHANTIER_NAME, null)
                // The location is the one known when the pipeline starts, not when the shutter was
                // pressed.
                val loc = currentLocation

                // 1. SHA-256 raw — avant enrichissement EXIF
                val sha256Raw = withContext(Dispatchers.IO) { Sha256Utils.compute(file) }

                // 2. Injection EXIF avec SensorData
                withContext(Dispatchers.IO) {
                    // The second hash below is taken of the same file after this call returns, so
                    // the two digests differ only through what this call writes.
                    ExifEnrichmentService.enrich(
                        file         = file,
                        missionId    = missionId,
                        missionName  = missionName,
                        chantierId   = chantierId,
                        chantierName = chantierName,
                        seqNumber    = seqNumber,
                        lat          = loc?.latitude,
                        lng          = loc?.longitude,
                        altM         = loc?.altitude,
                        sha256       = sha256Raw,
                        sensorData   = sensorData,
                        trustScore   = trustScore,
                    )
                }

                // 3. SHA-256 certifié — après EXIF
                val sha256Certified = withContext(Dispatchers.IO) { Sha256Utils.compute(file) }

                // 4. Insertion BDD
                val photoEntity = PhotoEntity(
                    localPath       = file.absolutePath,
                    sha256          = sha256Certified,
                    missionId       = missionId,
                    chantierId      = chantierId,
                    missionName     = missionName,
                    chantierName    = chantierName,
                    status          = "pending",
                    seqNumber       = seqNumber,
                    latitude        = loc?.latitude,
                    longitude       = loc?.longitude,
                    altitude        = loc?.altitude
                )

                // The row stores the post-EXIF hash and the "pending" status, which the upload
                // queue started below works from.
                withContext(Dispatchers.IO) {
                    AppDatabase.getInstance(applicationContext).photoDao().insertPhoto(photoEntity)
                }

                // 5. Numéro de séquence : déjà incrémenté au déclenchement (capturePhoto)

                // 6. UI : miniature + compteur
                withContext(Dispatchers.Main) {
                    // The counter already shows the next free number, because capturePhoto
                    // incremented it at the shutter press.
                    updateSeqNumberDisplay()
                    showThumbnail(file)
                }

                // 7. Démarrage de la file d'upload si nécessaire
                UploadQueueService.startIfNeeded(applicationContext)

                // Only the first 8 hex characters of each hash are logged.
                Log.d(TAG, "Pipeline capture terminé — seq=$seqNumber " +
                        "sha256_raw=${sha256Raw.take(8)} sha256_certified=${sha256Certified.take(8)} " +
                        "compass=${sensorData?.trueNorthDegrees?.roundToInt()}° trust=$trustScore")

            } catch (e: Exception) {
                Log.e(TAG, "Erreur pipeline capture : ${e.message}")
                // A failure at any step shows this toast, but the JPEG already written by CameraX
                // is left on disk.
                Toast.makeText(this@CameraActivity, "Photo non enregistrée : ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // =========================================================================
    // UI capteurs
    // =========================================================================

    private fun updateSensorUI(data: SensorData) {
        // The compass heading is rounded to whole degrees, for example 237.6 becomes "238°".
        binding.tvCompassDeg.text = "${data.trueNorthDegrees.roundToInt()}°"
        binding.tvCompassDir.text = data.compassDirection
        binding.tvPitch.text      = "P ${formatAngle(data.pitch)}"
        binding.tvRoll.text       = "R ${formatAngle(data.roll)}"
        binding.bubbleLevel.setPitch(data.pitch)
        binding.bubbleLevel.setRoll(data.roll)
        binding.bubbleLevel.setStable(data.isStable)
    }

    private fun updateTrustUI(ts: TrustScore) {
        // A score of 0 means not yet evaluated, so the previous text and colour are kept.
        if (ts.score == 0) return
        binding.tvTrustScore.text = ts.score.toString()
        // For example, 85 shows green, 70 orange and 59 red.
        val color = when {
            ts.score >= 80 -> 0xFF22C55E.toInt()  // vert
            ts.score >= 60 -> 0xFFF59E0B.toInt()  // orange
            else           -> 0xFFEF4444.toInt()   // rouge
        }
        binding.tvTrustScore.setTextColor(color)
    }

    private fun formatAngle(deg: Float): String {
        // For example, 3.4 gives "+3°" and -2.6 gives "-3°", while -0.3 gives "0°" with no sign
        // because it rounds to zero after the sign is chosen.
        val sign = if (deg >= 0) "+" else ""
        return "$sign${deg.roundToInt()}°"
    }

    // =========================================================================
    // Utilitaires
    // =========================================================================

    private fun buildFileName(missionId: Int?, seqNumber: Int): String {
        // The date comes from the device clock at capture time.
        val date = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val mission = missionId?.toString() ?: "FREE"
        // The number is padded to four digits, so 7 becomes "0007"; 12345 stays "12345" because
        // padStart never truncates.
        val seq = seqNumber.toString().padStart(4, '0')
        return "CS_${date}_${mission}_${seq}.jpg"
    }

    private fun createPhotoFile(fileName: String): File {
        // This is the app-specific external pictures folder, with a ChronoCapture subfolder.
        val dir = File(
            getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES),
            "ChronoCapture"
        )
        // The folder is created on the first capture and reused afterwards.
        if (!dir.exists()) dir.mkdirs()
        return File(dir, fileName)
    }

    private fun showThumbnail(file: File) {
        binding.thumbnailConfirm.visibility = android.view.View.VISIBLE

        // Glide ties the load to this activity's lifecycle.
        Glide.with(this)
            .load(file)
            .centerCrop()
            .into(binding.thumbnailConfirm)

        val fadeIn = AlphaAnimation(0f, 1f).apply {
            duration = 300
            fillAfter = true
        }
        binding.thumbnailConfirm.startAnimation(fadeIn)

        // The coroutine waits THUMBNAIL_DURATION_MS without blocking, then starts the fade-out on
        // the main thread.
        lifecycleScope.launch {
            delay(THUMBNAIL_DURATION_MS)
            withContext(Dispatchers.Main) {
                val fadeOut = AlphaAnimation(1f, 0f).apply {
                    duration = 300
                    fillAfter = true
                }
                binding.thumbnailConfirm.startAnimation(fadeOut)
                binding.thumbnailConfirm.visibility = android.view.View.GONE
            }
        }
    }

    private fun updateSeqNumberDisplay() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // This reads the same key and default that capturePhoto uses, so the label shows the
        // number the next shot will get, for example "#0008".
        val seq = prefs.getInt(KEY_SEQ_NUMBER, 1)
        binding.tvSeqNumber.text = "#${seq.toString().padStart(4, '0')}"
    }

    private fun displayMissionHeader() {
        val prefs        = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val missionName  = prefs.getString(KEY_ACTIVE_MISSION_NAME, null)
        val chantierName = prefs.getString(KEY_ACTIVE_CHANTIER_NAME, null)
        // For example, mission "A" with no chantier shows "? · A"; without a mission, the resource
        // string is shown whatever the chantier is.
        binding.tvCameraHeader.text = if (missionName != null) {
            "${chantierName ?: "?"} · $missionName"
        } else {
            getString(R.string.no_active_mission)
        }
        binding.tvCameraHeader.visibility = android.view.View.VISIBLE
    }

    @Suppress("MissingPermission")
    private fun startLocationUpdates() {
        // Location permission is only checked here; MainActivity requests it. Without it, photos are
        // saved with null coordinates.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            lifecycleScope.launch {
                try {
                    val cts = CancellationTokenSource()
                    // await suspends until the fix arrives; a null result skips the block below
                    // and leaves the GPS label unchanged.
                    currentLocation = fusedLocationClient.getCurrentLocation(
                        Priority.PRIORITY_HIGH_ACCURACY,
                        cts.token
                    ).await()
                    // MAJ du service capteurs avec la position valide
                    currentLocation?.let {
                        // The sensor service gets the fix and the trust score is re-evaluated
                        // immediately rather than waiting for the next onResume.
                        sensorService.updateLocation(it)
                        // Recalcul du score dès qu'on a la position
                        trustScoreService.evaluate(it)

                        binding.tvGpsStatus.text = getString(R.string.gps_ok)
                        binding.tvGpsStatus.setTextColor(
                            ContextCompat.getColor(this@CameraActivity, R.color.gps_active)
                        )
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "GPS non disponible : ${e.message}")
                    // Only the label changes on failure; currentLocation keeps its earlier value,
                    // null on first launch.
                    binding.tvGpsStatus.text = getString(R.string.gps_unavailable)
                }
            }
        }
    }

    /**
     * Détecte si DJI Pilot est installé sur l'appareil.
     */
    private fun isDjiPilotInstalled(): Boolean {
        // any stops at the first package found, so the second name is checked only when the first
        // is absent.
        return listOf(DJI_PILOT_PACKAGE_1, DJI_PILOT_PACKAGE_2).any { pkg ->
            try {
                packageManager.getPackageInfo(pkg, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    /**
     * Bascule l'UI en mode intégration DJI Pilot :
     * cache la prévisualisation caméra, désactive le bouton capture,
     * et affiche un message informatif.
     */
    private fun showDjiMode() {
        // Cacher la preview et désactiver le bouton capture
        binding.previewView.visibility = android.view.View.GONE
        // The button is disabled but the volume-down key is still handled, and capturePhoto
        // returns early because no camera was bound.
        binding.btnCapture.isEnabled = false

        // Afficher le message DJI
        binding.tvDjiMode.visibility = android.view.View.VISIBLE

        // Cacher le panel capteurs
        binding.sensorPanel.visibility = android.view.View.GONE

        Log.d(TAG, "Mode DJI RC détecté — caméra native désactivée")
    }

    private fun vibrate() {
        try {
            // On API 31 and later the default vibrator comes from VibratorManager; older versions
            // use the deprecated service and call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(VibratorManager::class.java)
                // This is a 50 ms one-shot pulse at the default amplitude, and any exception is
                // only logged.
                vm?.defaultVibrator?.vibrate(
                    VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
                )
            } else {
                @Suppress("DEPRECATION")
                val v = getSystemService(VIBRATOR_SERVICE) as? Vibrator
                v?.vibrate(50)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Vibration non disponible : ${e.message}")
        }
    }
}
