/*
 * Robolectric tests of the main screen after a Backend login before each test: counters, welcome
 * text, update banner, navigation buttons and cloud status; picking a mission from the server list
 * and seeing it in the camera header; and a GPS fix near a mission that asks for confirmation,
 * activates it and posts the position in certified mode. Asynchronous results are awaited with
 * Backend.waitFor, and dialogs are read back from ShadowDialog.
 */
package fr.cyvolix.capture

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.view.View
import androidx.appcompat.app.AlertDialog
import fr.cyvolix.capture.data.AppDatabase
import fr.cyvolix.capture.data.PhotoEntity
import fr.cyvolix.capture.databinding.ActivityCameraBinding
import fr.cyvolix.capture.databinding.ActivityMainBinding
import fr.cyvolix.capture.services.UploadQueueService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import kotlin.concurrent.thread

/** Jobs 3, 4, 5, 15, 16 et 17 : l'écran principal sur le stand-in du serveur. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun session() = Backend.logIn()

    private fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Clicks one row of the newest AlertDialog's list as a user would; position is zero-based.
     */
    private fun chooseInLatestDialog(position: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, position, 0)
    }

    @Test
    fun mainShowsWelcomeCountsUpdateBannerAndCloudStatus() {
        val dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).photoDao()
        // Room rejects queries on the main thread by default, so the inserts run on a thread that
        // is joined before launch.
        thread {
            // Photos a and b count as taken today and a and c are not synced, which the assertions
            // read as 2 today and 2 pending; capturedAt 0 puts c far in the past.
            dao.insertPhoto(PhotoEntity(localPath = "/a.jpg", sha256 = "a", seqNumber = 1))
            dao.insertPhoto(PhotoEntity(localPath = "/b.jpg", sha256 = "b", seqNumber = 2, status = "synced"))
            dao.insertPhoto(PhotoEntity(localPath = "/c.jpg", sha256 = "c", seqNumber = 3, capturedAt = 0))
        }.join()
        val main = launchMain()
        val b = main.views(ActivityMainBinding::bind)
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Robolectric does not call onRequestPermissionsResult itself, so the grant is followed by
        // a manual call; the wait then looks for a GPS log line under the tag ChronoCapture.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        Backend.waitFor("demande de position") { ShadowLog.getLogsForTag("ChronoCapture").any { it.msg.startsWith("GPS") } }

        assertEquals("Bonjour, Jeanne Martin", b.tvWelcome.text.toString())
        assertEquals(View.VISIBLE, b.tvNoMission.visibility)
        assertEquals(View.GONE, b.cardDjiMode.visibility)
        Backend.waitFor("compteurs") { b.tvPendingSync.text.isNotEmpty() && b.tvPhotosToday.text.isNotEmpty() }
        assertEquals("Photos aujourd'hui : 2", b.tvPhotosToday.text.toString())
        assertEquals("En attente d'envoi : 2", b.tvPendingSync.text.toString())

        Backend.waitFor("bannière") { b.tvUpdateBanner.visibility == View.VISIBLE }
        assertTrue(b.tvUpdateBanner.text.contains("v1.4.0"))
        b.tvUpdateBanner.performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)

        b.btnCamera.performClick()
        assertEquals(CameraActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        b.btnGallery.performClick()
        assertEquals(GalleryActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        b.btnForceSyncMain.performClick()
        assertEquals(UploadQueueService::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component?.className)

        // The expected label follows whatever Backend reports for the heartbeat, so the assertion
        // holds in both states.
        val connected = Backend.get("/cloud/heartbeat-status").contains("true")
        Backend.waitFor("état du cloud") { b.tvMqttLabel.text.isNotEmpty() }
        assertEquals(if (connected) "Cloud connecté" else "Cloud non connecté", b.tvMqttLabel.text.toString())
    }

    @Test
    fun chosenMissionShowsOnTheCardAndInTheCameraHeader() {
        val b = launchMain().views(ActivityMainBinding::bind)
        b.btnSelectMission.performClick()
        Backend.waitFor("liste des missions") { ShadowDialog.getLatestDialog() != null }
        assertTrue(Backend.requests.any { it == "GET /api/device/missions" })
        // Row 1 is the second mission in the list, which has id 102 in chantier 12.
        chooseInLatestDialog(1)

        assertEquals(102, appPrefs.getInt("active_mission_id", -1))
        assertEquals(12, appPrefs.getInt("active_chantier_id", -1))
        assertEquals("Toiture bâtiment B", b.tvMissionName.text.toString())
        assertEquals("Résidence Les Tilleuls", b.tvChantierName.text.toString())
        assertEquals(View.GONE, b.tvNoMission.visibility)

        // A fresh CameraActivity showing chantier and mission joined by a middle dot checks that
        // the choice persists beyond the main activity.
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        assertEquals("Résidence Les Tilleuls · Toiture bâtiment B",
            camera.views(ActivityCameraBinding::bind).tvCameraHeader.text.toString())
    }

    @Test
    fun gpsFixNearAMissionAsksThenActivatesItAndPostsThePositionInCertifiedMode() {
        // Certified mode is set before launch so the accepted fix is also posted to
        // /cloud/position.
        appPrefs.edit().putString("cloud_mode", "certified").apply()
        val main = launchMain()
        // This fix lies within 500 m of mission 101, so onLocationFix asks for confirmation before
        // activating it.
        val fix = Location("gps").apply { latitude = 48.8567; longitude = 2.3523; altitude = 35.0 }
        main.onLocationFix(fix)
        Backend.waitFor("confirmation") { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        assertEquals(101, appPrefs.getInt("active_mission_id", -1))
        assertEquals("Façade nord", appPrefs.getString("active_mission_name", null))
        Backend.waitFor("position envoyée") { Backend.requests.contains("POST /cloud/position") }
        // Equal total and idle counts mean every pooled connection was returned, i.e. the position
        // response was closed.
        val pool = main.httpClient.connectionPool
        Backend.waitFor("réponse de position fermée") { pool.connectionCount() == pool.idleConnectionCount() }
    }
}
