package fr.cyvolix.capture

import android.content.Context
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import fr.cyvolix.capture.databinding.ActivityCameraBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

/** Jobs 7 et 8 : relevés de l'écran de prise de vue, et le mode DJI. */
@RunWith(RobolectricTestRunner::class)
class CameraReadoutsTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Vecteur de rotation d'un angle (degrés) autour d'un axe (0 = x, 2 = z). */
    private fun rotation(axis: Int, deg: Double): FloatArray {
        val half = Math.toRadians(deg) / 2
        return FloatArray(4).also { it[axis] = sin(half).toFloat(); it[3] = cos(half).toFloat() }
    }

    @Test
    fun sensorReadingsMoveCompassTiltAndBubbleAndTheTrustScoreShowsItsColour() {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensorManager).addSensor(sensor)
        val b = Robolectric.buildActivity(CameraActivity::class.java).setup().get().views(ActivityCameraBinding::bind)
        b.bubbleLevel.layout(0, 0, 100, 100)
        val level = b.bubbleLevel.bubbleCenter()

        fun send(values: FloatArray) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())
            ShadowLooper.idleMainLooper()
        }
        send(rotation(2, -90.0))
        assertEquals("90°", b.tvCompassDeg.text.toString())
        assertEquals("E", b.tvCompassDir.text.toString())
        send(rotation(0, 10.0))
        assertEquals("N", b.tvCompassDir.text.toString())
        assertEquals("P -10°", b.tvPitch.text.toString())
        assertEquals("R +0°", b.tvRoll.text.toString())
        assertTrue(b.bubbleLevel.bubbleCenter().y < level.y)

        val score = b.tvTrustScore.text.toString().toInt()
        val expected = when { score >= 80 -> 0xFF22C55E.toInt(); score >= 60 -> 0xFFF59E0B.toInt(); else -> 0xFFEF4444.toInt() }
        assertEquals(expected, b.tvTrustScore.currentTextColor)
        assertEquals(app.getString(R.string.no_active_mission), b.tvCameraHeader.text.toString())
        assertEquals(app.getString(R.string.gps_unavailable), b.tvGpsStatus.text.toString())
    }

    @Test
    fun djiPilotInstalledHidesThePreviewAndDisablesCapture() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "dji.pilot" })
        val b = Robolectric.buildActivity(CameraActivity::class.java).setup().get().views(ActivityCameraBinding::bind)
        assertEquals(View.GONE, b.previewView.visibility)
        assertFalse(b.btnCapture.isEnabled)
        assertEquals(View.VISIBLE, b.tvDjiMode.visibility)
        assertEquals(View.GONE, b.sensorPanel.visibility)
    }
}
