/*
 * Sends a device's GPS fix as JSON over MainActivity's HTTP client, blocking until the reply and
 * logging any exception rather than rethrowing it.
 */
package fr.cyvolix.capture

import android.location.Location
import android.util.Log

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

fun MainActivity.postGpsPosition(deviceSn: String, loc: Location) {
    try {
        val json = """{"device_sn":${JSONObject.quote(deviceSn)},"lat":${loc.latitude},"lng":${loc.longitude},"alt":${loc.altitude}}"""
        val body = json.toRequestBody("application/json".toMediaType())
        val req  = Request.Builder()
            .url("https://cloud.example/cloud/position")
            .post(body).build()
        // The response is closed unread, so any HTTP status, error codes included, passes
        // silently.
        httpClient.newCall(req).execute().close()
    } catch (e: Exception) { Log.w("ChronoCapture", "GPS send error : ${e.message}") }
}
