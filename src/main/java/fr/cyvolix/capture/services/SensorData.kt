package fr.cyvolix.capture.services

/**
 * Données capteurs.
 */
data class SensorData(
    val trueNorthDegrees: Float = 0f,
    val compassDirection: String = "--",
    val pitch: Float = 0f,
    val roll: Float = 0f,
    val isStable: Boolean = false,
    val pressureHpa: Float? = null,
    val lightLux: Float? = null,
    val magneticFieldMicroT: Float? = null
)
