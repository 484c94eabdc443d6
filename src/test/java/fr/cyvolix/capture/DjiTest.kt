/*
 * Robolectric tests that drive the main activity, the flight-log sync, the cloud bridge, the boot
 * receiver and the voice overlay against Backend, with the pilot package installed before each
 * test. Setup logs in and registers that package with a launcher activity, so the main screen is
 * expected to show its remote-controller card and the launch button has a target. Tests that need
 * a fixed HTTP answer start their own HttpServer and redirect the app by setting the
 * ServerInterceptor system property; those servers are kept in servers and stopped after each
 * test. Started services are read back from the shadow application's queue in start order.
 */
package fr.cyvolix.capture

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.media.MediaRecorder
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import fr.cyvolix.capture.databinding.ActivityMainBinding
import fr.cyvolix.capture.databinding.OverlayPanelBinding
import fr.cyvolix.capture.receivers.BootReceiver
import fr.cyvolix.capture.services.AppMonitorService
import fr.cyvolix.capture.services.CloudBridgeService
import fr.cyvolix.capture.services.FlightLogSyncService
import fr.cyvolix.capture.services.UploadQueueService
import fr.cyvolix.capture.services.VoiceOverlayService
import fr.cyvolix.capture.utils.ServerInterceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.zip.ZipFile

/** Jobs 11 à 14, 18 et 19 : la radiocommande DJI (DJI Pilot installé) sur le stand-in du serveur. */
@RunWith(RobolectricTestRunner::class)
class DjiTest {

    /**
     * Robolectric application whose package manager, started-service queue and external files dir
     * are what the tests inspect.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every HttpServer started by pointAtServerAnswering, kept so stopServers can shut each one;
     * without it they would keep their loopback ports and threads after the test.
     */
    private val servers = mutableListOf<HttpServer>()

    @Before
    fun installDjiPilot() {
        // Logging in first gives the app a stored auth_token before any activity or service is
        // built.
        Backend.logIn()
        val pm = shadowOf(app.packageManager)
        // Registering the package and a MAIN/LAUNCHER filter lets the package manager resolve a
        // launch intent for it, which the pilot-launch assertion of the first test needs.
        pm.installPackage(PackageInfo().apply { packageName = "dji.industry.pilot" })
        val launcher = ComponentName("dji.industry.pilot", "dji.industry.pilot.MainActivity")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * stop(0) closes each server at once, without waiting for exchanges in progress.
     */
    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity has its
     * views laid out and its startup work begun.
     */
    private fun launchMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Un serveur local qui répond toujours [code] et [body], vers lequel l'application est pointée. */
    private fun pointAtServerAnswering(code: Int, body: String) {
        // Port 0 lets the system pick a free loopback port; the backlog 0 asks for the system
        // default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            // For an empty body the length -1 tells HttpServer to send no body; otherwise the
            // exact byte count is announced, e.g. 15 for {"missions":[]}.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        servers += server
        // The app's HTTP calls go to the address in this property, so each new server replaces the
        // previous target.
        System.setProperty(ServerInterceptor.PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    private fun syncAndReadToast(b: ActivityMainBinding): String {
        // Clearing toasts first makes the wait below see only the toast from this sync, not one
        // left by an earlier call.
        ShadowToast.reset()
        b.btnSyncMissions.performClick()
        // The sync result arrives asynchronously, so the test polls until a toast exists instead
        // of reading it at once.
        Backend.waitFor("fin de synchronisation") { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Each read removes one entry from the shadow's queue and the sequence stops at null, so a
     * call returns only services started since the previous call, in order.
     */
    private fun startedServices(): List<String> =
        generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

    /**
     * Without granted permissions the screen asks for location and audio; the first sync downloads
     * both missions (count 0 to 2), the second reports them present, and the launch button opens
     * the pilot package.
     */
    @Test
    fun kmzSyncDownloadsTheMissingMissionsThenReportsThemPresentAndPilotOpens() {
        val main = launchMain()
        val b = main.views(ActivityMainBinding::bind)
        // With the pilot package installed the request includes RECORD_AUDIO; MainActivityTest,
        // where it is absent, expects location alone.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO),
            shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(View.VISIBLE, b.cardDjiMode.visibility)
        assertEquals("0 mission(s) KMZ sur la RC", b.tvKmzCount.text.toString())

        assertEquals("2 mission(s) téléchargée(s), 0 déjà présente(s)", syncAndReadToast(b))
        assertEquals("2 mission(s) KMZ sur la RC", b.tvKmzCount.text.toString())
        assertTrue(b.btnSyncMissions.isEnabled)
        // The sync leaves an AlertDialog listing the missions; row 0 shows name, point count and
        // update time.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals("Façade nord — 3 points — maj 2026-11-20T08:30:00Z", list.adapter.getItem(0))
        val kmz = File(app.getExternalFilesDir(null), "kmz/mission_101.kmz")
        // A KMZ is a zip, so opening it and finding wpmz/template.kml checks the file's layout,
        // not only its presence.
        assertTrue(ZipFile(kmz).use { it.getEntry("wpmz/template.kml") != null })

        assertEquals("Missions à jour (2 sur la RC)", syncAndReadToast(b))

        b.btnLaunchPilot2.performClick()
        assertEquals("dji.industry.pilot", shadowOf(main).nextStartedActivity.component?.packageName)
    }

    /**
     * One condition changes before each sync: an unknown token, an empty mission list, a 502 with
     * no body, then loopback port 9 where nothing is expected to listen, so the connection fails
     * and the toast begins with the network-error prefix.
     */
    @Test
    fun kmzSyncShowsEachErrorCase() {
        val b = launchMain().views(ActivityMainBinding::bind)
        // Overwriting auth_token after login gives a token the server does not know.
        appPrefs.edit().putString("auth_token", "perime").apply()
        assertEquals("Jeton inconnu ou absent", syncAndReadToast(b))
        pointAtServerAnswering(200, """{"missions":[]}""")
        assertTrue(syncAndReadToast(b).startsWith("Aucune mission KMZ disponible"))
        pointAtServerAnswering(502, "")
        assertEquals("Erreur serveur : 502", syncAndReadToast(b))
        System.setProperty(ServerInterceptor.PROPERTY, "http://127.0.0.1:9")
        assertTrue(syncAndReadToast(b).startsWith("Erreur réseau : "))
    }

    @Test
    fun flightLogsAskConsentOnceThenEachLogIsSentOnce() {
        // flightRecordDir returns a nullable dir; !! makes the test fail there instead of writing
        // elsewhere.
        val dir = FlightLogSyncService.flightRecordDir(app)!!.apply { mkdirs() }
        // nanoTime in each name keeps these files distinct from any left by other runs, so the
        // sent set counts exactly these two.
        val logs = listOf("vol-${System.nanoTime()}-a.txt", "vol-${System.nanoTime()}-b.txt")
        logs.forEach { File(dir, it).writeText("journal $it") }
        // Counts upload requests recorded by Backend; comparing with before isolates this test's
        // posts from earlier ones.
        fun sent() = Backend.requests.count { it == "POST /api/device/flight-logs" }
        val b = launchMain().views(ActivityMainBinding::bind)

        b.btnSyncFlightLogs.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work posted by the dialog click, after which consent is
        // stored and the sync service has been started.
        ShadowLooper.idleMainLooper()
        assertTrue(appPrefs.getBoolean("flight_log_sync_consent", false))
        assertEquals(listOf(FlightLogSyncService::class.java.name), startedServices())

        val before = sent()
        // Robolectric only records startService calls, so the service is built and started by hand
        // to make its upload code run.
        val service = Robolectric.buildService(FlightLogSyncService::class.java).create().startCommand(0, 1)
        // The first wait shows both files reached Backend.store; the second shows flight_logs_sent
        // holds two names, which is what keeps them from being sent again.
        Backend.waitFor("journaux envoyés") { logs.all { File(Backend.store, "flight-logs/$it").exists() } }
        Backend.waitFor("journaux retenus") { appPrefs.getStringSet("flight_logs_sent", null)?.size == 2 }
        assertEquals(before + 2, sent())

        ShadowDialog.reset()
        b.btnSyncFlightLogs.performClick()
        // With consent already stored the button shows no dialog.
        assertEquals(null, ShadowDialog.getLatestDialog())
        service.startCommand(0, 2)
        // There is no event marking that nothing was sent, so a fixed 500 ms sleep gives any
        // repeated upload time to arrive before the count is checked.
        Thread.sleep(500)
        assertEquals(before + 2, sent())
    }

    @Test
    fun certifiedModeStartsBothServicesAndTheCloudTurnsConnected() {
        // Granting both permissions before launch means the activity requests none, hence the null
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        val main = launchMain()
        assertEquals(null, shadowOf(main).lastRequestedPermission)
        val b = main.views(ActivityMainBinding::bind)
        // Clearing services started during launch leaves only those the toggle starts, bridge
        // first, then monitor.
        shadowOf(app).clearStartedServices()
        b.btnToggleCertMode.performClick()
        assertEquals("certified", appPrefs.getString("cloud_mode", null))
        assertEquals("Mode : CERTIFIÉ", b.btnToggleCertMode.text.toString())
        assertEquals(listOf(CloudBridgeService::class.java.name, AppMonitorService::class.java.name), startedServices())
        Backend.waitFor("mode envoyé") { Backend.requests.contains("POST /cloud/mode") }

        // The bridge is built and created by hand so its code runs and posts its heartbeat to
        // Backend.
        val bridge = Robolectric.buildService(CloudBridgeService::class.java).create()
        Backend.waitFor("heartbeat") { Backend.requests.contains("POST /cloud/heartbeat") }
        // Advancing the main looper's clock by 11 s runs any main-thread callbacks delayed up to
        // that span before the label is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        Backend.waitFor("cloud connecté") { b.tvMqttLabel.text.toString() == "Cloud connecté" }
        // destroy runs the bridge's onDestroy so it ends with the test.
        bridge.destroy()

        b.btnToggleCertMode.performClick()
        assertEquals("direct", appPrefs.getString("cloud_mode", null))
        // Switching back to direct stops the bridge; nextStoppedService reads the first stop
        // recorded.
        assertEquals(CloudBridgeService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    /**
     * With consent preset, a boot broadcast starts the upload queue, the overlay and the
     * flight-log sync, in that order.
     */
    @Test
    fun bootStartsTheQueueTheOverlayAndTheConsentedFlightLogSync() {
        appPrefs.edit().putBoolean("flight_log_sync_consent", true).apply()
        // onReceive is called directly with a boot intent; no broadcast is sent.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(listOf(UploadQueueService::class.java.name, VoiceOverlayService::class.java.name,
            FlightLogSyncService::class.java.name), startedServices())
    }

    /**
     * Creating the service makes it add its panel to the window manager; single() fails unless
     * exactly one view was added, and bind maps that view to the panel's binding.
     */
    private fun startOverlay(): OverlayPanelBinding {
        val service = Robolectric.buildService(VoiceOverlayService::class.java).create().get()
        val wm = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return OverlayPanelBinding.bind(Shadow.extract<ShadowWindowManagerImpl>(wm).views.single())
    }

    /**
     * The mode button flips between DIRECT and CERTIFIÉ and writes cloud_mode, the mic button
     * switches between a REC label and MIC, and collapse swaps the two panels until the collapsed
     * one is tapped.
     */
    @Test
    fun overlayButtonsToggleTheModeRecordAndCollapse() {
        val overlay = startOverlay()
        assertEquals("DIRECT", overlay.btnCertified.text.toString())

        overlay.btnCertified.performClick()
        assertEquals("CERTIFIÉ", overlay.btnCertified.text.toString())
        assertEquals("certified", appPrefs.getString("cloud_mode", null))

        overlay.btnMic.performClick()
        // Idling runs the main-thread update that relabels the mic button once recording starts.
        ShadowLooper.idleMainLooper()
        // The actual text is the failure message, so a wrong label shows in the report.
        assertTrue(overlay.btnMic.text.toString(), overlay.btnMic.text.startsWith("REC"))
        overlay.btnMic.performClick()
        assertEquals("MIC", overlay.btnMic.text.toString())

        overlay.btnCollapse.performClick()
        assertEquals(View.VISIBLE, overlay.panelCollapsed.visibility)
        assertEquals(View.GONE, overlay.panelExpanded.visibility)
        overlay.panelCollapsed.performClick()
        assertEquals(View.VISIBLE, overlay.panelExpanded.visibility)
    }

    /** Le MediaRecorder d'Android, dont stop() échoue quand rien n'a encore été enregistré. */
    @Implements(MediaRecorder::class)
    class RecorderStoppedTooSoon : ShadowMediaRecorder() {
        /**
         * Each shadow registers itself on creation, so the test can reach the recorder the overlay
         * made.
         */
        init { created += this }
        @Implementation
        override fun stop(): Unit = throw RuntimeException("stop failed")
        /**
         * The list lives in the companion, so it outlasts test instances and must be cleared by
         * the test that uses it.
         */
        companion object { val created = mutableListOf<RecorderStoppedTooSoon>() }
    }

    /**
     * Recording then stopping at once hits the throwing stop; the label must return to MIC, the
     * one recorder must reach STATE_RELEASED, and a third tap must record again.
     */
    @Test
    @Config(shadows = [RecorderStoppedTooSoon::class])
    fun aRecordingStoppedRightAwayReleasesTheRecorderAndTheMicWorksAgain() {
        // Cleared first so single() below sees only this test's recorder.
        RecorderStoppedTooSoon.created.clear()
        val overlay = startOverlay()
        overlay.btnMic.performClick()
        ShadowLooper.idleMainLooper()
        overlay.btnMic.performClick()
        assertEquals("MIC", overlay.btnMic.text.toString())
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, RecorderStoppedTooSoon.created.single().state)
        overlay.btnMic.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(overlay.btnMic.text.toString(), overlay.btnMic.text.startsWith("REC"))
    }
}
