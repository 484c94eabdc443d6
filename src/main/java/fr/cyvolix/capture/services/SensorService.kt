package fr.cyvolix.capture.services

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.sqrt

/**
 * Capteurs d'orientation (vecteur de rotation, sinon accéléromètre + magnétomètre), pression,
 * lumière et champ magnétique, publiés dans [data].
 */
class SensorService(context: Context) : SensorEventListener {

    companion object {
        /** Nombre de lectures sur lesquelles on juge la stabilité */
        private const val STABILITY_WINDOW = 10
        /** Écart maximal d'inclinaison (degrés) sur la fenêtre pour être stable */
        private const val STABILITY_TOLERANCE_DEG = 1f
        private val DIRECTIONS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private val _data = MutableStateFlow(SensorData())
    val data: StateFlow<SensorData> = _data.asStateFlow()

    private var hasReading = false
    private var declination = 0f
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null
    private val recentTilts = ArrayDeque<Pair<Float, Float>>()

    fun start() {
        val rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (rotation != null) register(rotation) else register(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
        register(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
        register(sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE))
        register(sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT))
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    fun snapshot(): SensorData? = if (hasReading) _data.value else null

    /** La déclinaison magnétique du lieu corrige le cap vers le nord vrai. */
    fun updateLocation(location: Location) {
        declination = GeomagneticField(
            location.latitude.toFloat(), location.longitude.toFloat(),
            location.altitude.toFloat(), System.currentTimeMillis()
        ).declination
    }

    private fun register(sensor: Sensor?) {
        sensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    override fun onSensorChanged(event: SensorEvent) {
        val values = event.values
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                val matrix = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(matrix, values)
                publishOrientation(matrix)
            }
            Sensor.TYPE_ACCELEROMETER -> {
                gravity = values.copyOf()
                orientationFromAccelMag()
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                geomagnetic = values.copyOf()
                val microT = sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2])
                publish(_data.value.copy(magneticFieldMicroT = microT))
                orientationFromAccelMag()
            }
            Sensor.TYPE_PRESSURE -> publish(_data.value.copy(pressureHpa = values[0]))
            Sensor.TYPE_LIGHT -> publish(_data.value.copy(lightLux = values[0]))
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun orientationFromAccelMag() {
        val g = gravity ?: return
        val m = geomagnetic ?: return
        val matrix = FloatArray(9)
        if (SensorManager.getRotationMatrix(matrix, null, g, m)) publishOrientation(matrix)
    }

    private fun publishOrientation(matrix: FloatArray) {
        val orientation = FloatArray(3)
        SensorManager.getOrientation(matrix, orientation)
        val azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
        val pitch = Math.toDegrees(orientation[1].toDouble()).toFloat()
        val roll = Math.toDegrees(orientation[2].toDouble()).toFloat()
        val trueNorth = ((azimuth + declination) % 360f + 360f) % 360f

        recentTilts.addLast(pitch to roll)
        if (recentTilts.size > STABILITY_WINDOW) recentTilts.removeFirst()
        val stable = recentTilts.size == STABILITY_WINDOW &&
            recentTilts.maxOf { it.first } - recentTilts.minOf { it.first } <= STABILITY_TOLERANCE_DEG &&
            recentTilts.maxOf { it.second } - recentTilts.minOf { it.second } <= STABILITY_TOLERANCE_DEG

        publish(_data.value.copy(
            trueNorthDegrees = trueNorth,
            compassDirection = DIRECTIONS[(((trueNorth + 22.5f) / 45f).toInt()) % 8],
            pitch = pitch,
            roll = roll,
            isStable = stable
        ))
    }

    private fun publish(newData: SensorData) {
        hasReading = true
        _data.value = newData
    }
}
