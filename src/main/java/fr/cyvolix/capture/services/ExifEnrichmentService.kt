/*
 * Writes capture metadata into an existing image's EXIF block, in place. The user comment receives
 * a JSON payload holding mission details, the sequence number, the hash, any sensor readings and
 * the trust score. The current time goes into all three date tags, and any position, altitude and
 * bearing go into the GPS tags. enrich sets every attribute on one ExifInterface and writes them
 * all with a single saveAttributes call, using decimalToDms for coordinates. Failures are logged
 * and never thrown to the caller.
 */
package fr.cyvolix.capture.services

import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

object ExifEnrichmentService {

    private const val TAG = "ChronoCapture"
    private val gson = Gson()

    fun enrich(
        file: File,
        missionId: Int?,
        missionName: String?,
        chantierId: Int?,
        chantierName: String?,
        seqNumber: Int,
        lat: Double?,
        lng: Double?,
        altM: Double?,
        sha256: String,
        sensorData: SensorData? = null,
        trustScore: Int? = null
    ) {
        // A missing file is only logged, and the method returns without an exception.
        if (!file.exists()) {
            Log.e(TAG, "ExifEnrichment : fichier inexistant ${file.absolutePath}")
            return
        }

        try {
            val exif = ExifInterface(file.absolutePath)
            // One timestamp feeds both captured_at_ms and the three date tags, so they agree.
            val now = System.currentTimeMillis()

            val chronoPayload = buildMap<String, Any?> {
                put("app", "ChronoCapture")
                put("version", "1.3.0")
                put("mission_id", missionId)
                put("mission_name", missionName)
                put("chantier_id", chantierId)
                put("chantier_name", chantierName)
                put("seq_number", seqNumber)
                put("sha256_original", sha256)
                put("captured_at_ms", now)
                
                if (sensorData != null) {
                    put("compass_deg", sensorData.trueNorthDegrees.roundToInt())
                    put("compass_dir", sensorData.compassDirection)
                    put("pitch_deg", sensorData.pitch.roundToInt())
                    put("roll_deg", sensorData.roll.roundToInt())
                    put("is_stable", sensorData.isStable)
                    // Pressure is added only when the sensor reported a value.
                    sensorData.pressureHpa?.let { put("pressure_hpa", it.roundToInt()) }
                }
                
                if (trustScore != null) put("trust_score", trustScore)
            }
            
            val attrs = gson.toJson(chronoPayload)
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, attrs)

            // Formats in the device's default time zone, and no offset is written.
            val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault())
            val dateStr = sdf.format(Date(now))
            exif.setAttribute(ExifInterface.TAG_DATETIME, dateStr)
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateStr)
            exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, dateStr)

            // Both coordinates are required. Magnitudes are stored with hemisphere refs, so a
            // latitude of -33.5 gives ref S and a value built from 33.5.
            if (lat != null && lng != null) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (lat >= 0) "N" else "S")
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (lng >= 0) "E" else "W")
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, decimalToDms(abs(lat)))
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, decimalToDms(abs(lng)))
                // Altitude is written only together with a position and is truncated to whole
                // metres, so -12.7 gives ref "1" (below sea level) and "12/1".
                altM?.let {
                    exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, if (it >= 0) "0" else "1")
                    exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, "${abs(it).toInt()}/1")
                }
            }

            sensorData?.let {
                // A negative bearing counts as no reading. The bearing is stored in hundredths
                // against true north, so 123.456 becomes "12345/100".
                if (it.trueNorthDegrees >= 0) {
                    exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, "${(it.trueNorthDegrees * 100).toInt()}/100")
                    exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, "T")
                }
            }

            // Rewrites the file, so its bytes no longer match the ones the caller hashed for
            // sha256_original.
            exif.saveAttributes()
            Log.d(TAG, "EXIF enrichi : ${file.name} mission=$missionId seq=$seqNumber")

        } catch (e: Exception) {
            Log.e(TAG, "Erreur enrichissement EXIF pour ${file.name}: ${e.message}")
        }
    }

    // Degrees/minutes/seconds as EXIF rationals, seconds in thousandths
    private fun decimalToDms(decimal: Double): String {
        // Callers pass abs values, and toInt truncates each part without rounding up. For example,
        // 2.7578125 gives 2 degrees, then 45.46875 gives 45 minutes, then 28.125 seconds, which is
        // "2/1,45/1,28125/1000".
        val degrees = decimal.toInt()
        val minutesDecimal = (decimal - degrees) * 60
        val minutes = minutesDecimal.toInt()
        val secondsDecimal = (minutesDecimal - minutes) * 60
        val seconds = (secondsDecimal * 1000).toInt()
        return "$degrees/1,$minutes/1,$seconds/1000"
    }
}
