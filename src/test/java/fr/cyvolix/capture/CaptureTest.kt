package fr.cyvolix.capture

import android.Manifest
import android.view.KeyEvent
import android.view.View
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Observer
import fr.cyvolix.capture.data.AppDatabase
import fr.cyvolix.capture.data.PhotoEntity
import fr.cyvolix.capture.databinding.ActivityCameraBinding
import fr.cyvolix.capture.databinding.ActivityGalleryBinding
import fr.cyvolix.capture.databinding.ItemPhotoBinding
import fr.cyvolix.capture.services.ExifEnrichmentService
import fr.cyvolix.capture.services.SensorData
import fr.cyvolix.capture.services.UploadQueueService
import fr.cyvolix.capture.utils.Sha256Utils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import kotlin.concurrent.thread

/** Jobs 6, 9 et 10 : prise de vue, galerie et file d'envoi, sur les stand-ins CameraX et serveur. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dao get() = AppDatabase.getInstance(app).photoDao()

    @Before
    fun session() {
        Backend.logIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        appPrefs.edit().putInt("active_mission_id", 101).putString("active_mission_name", "Façade nord")
            .putInt("active_chantier_id", 12).putString("active_chantier_name", "Résidence Les Tilleuls").apply()
    }

    /** Les lignes de la base au statut donné, lues par getAll() comme la galerie les lit. */
    private fun rows(status: String): List<PhotoEntity> {
        var all: List<PhotoEntity>? = null
        val live = dao.getAll()
        val observer = Observer<List<PhotoEntity>> { all = it }
        live.observeForever(observer)
        Backend.waitFor("lecture de la base") { all != null }
        live.removeObserver(observer)
        return all!!.filter { it.status == status }
    }

    private fun runUploadQueue() {
        val service = Robolectric.buildService(UploadQueueService::class.java).create().startCommand(0, 1)
        Backend.waitFor("file vidée") { rows("pending").isEmpty() && rows("uploading").isEmpty() }
        service.destroy()
    }

    private fun galleryStats(gallery: ActivityGalleryBinding, expected: String) =
        Backend.waitFor("stats $expected (${gallery.tvGalleryStats.text})") { gallery.tvGalleryStats.text.toString() == expected }

    @Test
    fun captureStoresAPendingCertifiedPhotoThenTheQueueSyncsItAndTheGalleryFollows() {
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val b = camera.views(ActivityCameraBinding::bind)
        ShadowLooper.idleMainLooper()
        assertEquals("#0001", b.tvSeqNumber.text.toString())

        b.btnCapture.performClick()
        Backend.waitFor("première photo") { rows("pending").size == 1 }
        val photo = rows("pending").single()
        val file = File(photo.localPath)
        assertTrue(file.name, Regex("CS_\\d{8}_101_0001\\.jpg").matches(file.name))
        assertEquals(File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "ChronoCapture"), file.parentFile)
        assertEquals(Sha256Utils.compute(file), photo.sha256)
        val comment = JSONObject(ExifInterface(file.path).getAttribute(ExifInterface.TAG_USER_COMMENT)!!)
        assertEquals(101, comment.getInt("mission_id"))
        assertEquals(64, comment.getString("sha256_original").length)
        assertNotEquals(photo.sha256, comment.getString("sha256_original"))
        assertEquals("Façade nord", photo.missionName)
        Backend.waitFor("numéro suivant") { b.tvSeqNumber.text.toString() == "#0002" }
        assertEquals(2, appPrefs.getInt("seq_number", 0))
        assertEquals(UploadQueueService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // Deux déclenchements rapprochés, avant la fin du pipeline de la première : deux numéros, deux fichiers.
        camera.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        b.btnCapture.performClick()
        Backend.waitFor("deux photos de plus") { rows("pending").size == 3 }
        assertEquals(4, appPrefs.getInt("seq_number", 0))
        assertEquals(3, rows("pending").map { it.localPath }.distinct().size)
        val originals = rows("pending").map { JSONObject(ExifInterface(it.localPath).getAttribute(ExifInterface.TAG_USER_COMMENT)!!).getString("sha256_original") }
        assertEquals(3, originals.distinct().size)

        b.btnGalleryThumb.performClick()
        assertEquals(GalleryActivity::class.java.name, shadowOf(camera).nextStartedActivity.component?.className)
        val galleryActivity = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        val gallery = galleryActivity.views(ActivityGalleryBinding::bind)
        galleryStats(gallery, "3 photos · 0 synchronisées · 3 en attente")
        assertEquals(View.GONE, gallery.tvEmptyGallery.visibility)
        assertEquals(app.getString(R.string.sync_pending, 3), gallery.fabSync.contentDescription)

        runUploadQueue()
        galleryStats(gallery, "3 photos · 3 synchronisées · 0 en attente")
        assertTrue(File(Backend.store, "photos/${file.name}").exists())
    }

    @Test
    fun aRefusedUploadShowsTheErrorBadgeAndIsRetriedOnTheNextStart() {
        val file = File(app.filesDir, "CS_20261216_FREE_0009.jpg").apply { writeText("pas la photo certifiée") }
        thread { dao.insertPhoto(PhotoEntity(localPath = file.path, sha256 = "0".repeat(64), seqNumber = 9)) }.join()
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        val b = gallery.views(ActivityGalleryBinding::bind)

        runUploadQueue()
        galleryStats(b, "1 photos · 0 synchronisées · 0 en attente")
        Backend.waitFor("vignette") { b.recyclerGallery.findViewHolderForAdapterPosition(0) != null }
        val item = ItemPhotoBinding.bind(b.recyclerGallery.findViewHolderForAdapterPosition(0)!!.itemView)
        assertEquals(R.drawable.ic_error, shadowOf(item.ivStatusIcon.drawable).createdFromResId)
        assertEquals("#009", item.tvSeqOverlay.text.toString())

        file.writeText("corrigée")
        thread { dao.insertPhoto(PhotoEntity(localPath = file.path, sha256 = Sha256Utils.compute(file), seqNumber = 10)) }.join()
        runUploadQueue()
        assertEquals(1, rows("synced").size)
        assertEquals(1, rows("error").size)
    }

    @Test
    fun exifCarriesGpsAltitudeAndHeadingWhenKnown() {
        val file = File(app.filesDir, "exif.jpg")
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, file.outputStream())
        ExifEnrichmentService.enrich(file, null, null, null, null, 3, -33.5, -70.25, -12.7, "abc",
            SensorData(trueNorthDegrees = 123.456f, pressureHpa = 1013.4f), 85)
        val exif = ExifInterface(file.path)
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))
        assertEquals("33/1,30/1,0/1000", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE))
        assertEquals("1", exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF))
        assertEquals("12/1", exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE))
        assertEquals("12345/100", exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION))
        val comment = JSONObject(exif.getAttribute(ExifInterface.TAG_USER_COMMENT)!!)
        assertEquals(85, comment.getInt("trust_score"))
        assertEquals(1013, comment.getInt("pressure_hpa"))
        assertTrue(!comment.has("mission_id"))
    }
}
