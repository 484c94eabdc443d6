package fr.cyvolix.capture.services

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fr.cyvolix.capture.models.Mission
import fr.cyvolix.capture.models.MissionsResponse
import fr.cyvolix.capture.utils.ServerInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Détermine si l'appareil se trouve à proximité d'une mission
 * en comparant les coordonnées GPS actuelles avec celles des missions connues.
 */
object MissionDetectionService {

    private const val TAG = "ChronoCapture"

    /** Rayon de détection en mètres */
    private const val DETECTION_RADIUS_M = 500.0

    /** Rayon de la Terre en mètres (formule de Haversine) */
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Clés SharedPreferences */
    private const val PREFS_NAME = "chrono_capture"
    private const val KEY_MISSIONS_CACHE = "missions_cache_json"
    private const val KEY_MISSIONS_CACHE_TS = "missions_cache_ts"

    /** Durée de validité du cache des missions (10 minutes) */
    private const val CACHE_TTL_MS = 10 * 60 * 1000L

    private val gson = Gson()

    /**
     * The client is only built on the first network fetch.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(ServerInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Récupère la mission la plus proche dans un rayon de 500m.
     *
     * @param context  Contexte Android
     * @param lat      Latitude actuelle de l'appareil
     * @param lng      Longitude actuelle de l'appareil
     * @param missions Liste des missions avec leurs coordonnées GPS
     * @return La mission la plus proche dans le rayon, ou null
     */
    suspend fun detectFromGps(
        context: Context,
        lat: Double,
        lng: Double,
        missions: List<Mission>
    ): Mission? = withContext(Dispatchers.Default) {
        // Missions without both coordinates are dropped; every kept entry gets distanceM set.
        val withDistance = missions
            .filter { it.lat != null && it.lng != null }
            .map { mission ->
                val distM = haversineDistance(lat, lng, mission.lat!!, mission.lng!!)
                mission.copy(distanceM = distM.toFloat())
            }

        // Both an empty input list and a list where no mission has coordinates end here.
        if (withDistance.isEmpty()) {
            Log.d(TAG, "Aucune mission avec coordonnées GPS")
            return@withContext null
        }

        // The radius test is inclusive, so exactly 500 m still matches.
        val nearby = withDistance
            .filter { (it.distanceM ?: Float.MAX_VALUE) <= DETECTION_RADIUS_M }
            .minByOrNull { it.distanceM ?: Float.MAX_VALUE }

        if (nearby != null) {
            Log.d(TAG, "Mission détectée : ${nearby.name} à ${nearby.distanceM?.toInt()}m")
        } else {
            Log.d(TAG, "Aucune mission dans un rayon de 500m")
        }

        nearby
    }

    /**
     * Calcule la distance entre deux points GPS avec la formule de Haversine.
     *
     * @return Distance en mètres
     */
    private fun haversineDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)

        // a stays within 0..1; the atan2 form keeps small distances accurate.
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLng / 2) * sin(dLng / 2)

        // c is the central angle in radians; 0.001° of latitude gives about 1.745e-5 rad ×
        // 6,371,000 ≈ 111 m.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))

        return EARTH_RADIUS_M * c
    }

    /**
     * Récupère la liste des missions avec mise en cache (TTL 10 min).
     *
     * @param context  Contexte Android (SharedPreferences)
     * @param token    Token de l'appareil
     * @return Liste des missions, ou liste vide si échec
     */
    suspend fun fetchMissions(context: Context, token: String): List<Mission> =
        withContext(Dispatchers.IO) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // Vérifier le cache
            val cacheTs = prefs.getLong(KEY_MISSIONS_CACHE_TS, 0L)
            // With no stored timestamp this falls back to 0, so the age is huge and the cache is
            // skipped. A clock set backwards gives a negative age, which still counts as fresh.
            val cacheAge = System.currentTimeMillis() - cacheTs

            if (cacheAge < CACHE_TTL_MS) {
                val cachedJson = prefs.getString(KEY_MISSIONS_CACHE, null)
                if (!cachedJson.isNullOrBlank()) {
                    try {
                        // The TypeToken carries the element type that List<Mission> loses at
                        // runtime, so Gson builds Mission objects.
                        val type = object : TypeToken<List<Mission>>() {}.type
                        val missions: List<Mission> = gson.fromJson(cachedJson, type)
                        Log.d(TAG, "Missions depuis cache (${missions.size} items, age ${cacheAge / 1000}s)")
                        return@withContext missions
                    } catch (e: Exception) {
                        Log.w(TAG, "Cache missions invalide, rechargement : ${e.message}")
                    }
                }
            }

            // Charger depuis l'API
            try {
                val request = Request.Builder()
                    .url("https://tracking.example/api/device/missions")
                    .header("X-Api-Token", token)
                    .header("Authorization", "Bearer $token")
                    .get()
                    .build()

                val response = httpClient.newCall(request).execute()
                val body = response.body?.string() ?: ""
                // The body is read into a string before closing, and the status code is still
                // readable after the close.
                response.close()

                // An HTTP error returns an empty list straight away, without the stale-cache
                // fallback that only the catch block uses.
                if (!response.isSuccessful) {
                    Log.e(TAG, "Fetch missions HTTP ${response.code}")
                    return@withContext emptyList()
                }

                // An empty or "null" body parses to null, so reading missions throws; the catch
                // below then serves the stale cache.
                val missionsResp = gson.fromJson(body, MissionsResponse::class.java)
                val missions = missionsResp.missions

                // Mettre en cache
                prefs.edit()
                    .putString(KEY_MISSIONS_CACHE, gson.toJson(missions))
                    .putLong(KEY_MISSIONS_CACHE_TS, System.currentTimeMillis())
                    .apply()

                Log.d(TAG, "Missions récupérées depuis API : ${missions.size}")
                missions
            } catch (e: Exception) {
                Log.e(TAG, "Erreur fetch missions : ${e.message}")
                // Fallback sur le cache même périmé
                val staleCache = prefs.getString(KEY_MISSIONS_CACHE, null)
                if (!staleCache.isNullOrBlank()) {
                    try {
                        val type = object : TypeToken<List<Mission>>() {}.type
                        // A cache holding the literal "null" makes !! throw, which ends in an
                        // empty list.
                        gson.fromJson<List<Mission>>(staleCache, type)!!
                    } catch (_: Exception) {
                        emptyList()
                    }
                } else {
                    emptyList()
                }
            }
        }
}
