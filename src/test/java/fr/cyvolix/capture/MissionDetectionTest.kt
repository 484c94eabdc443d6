/*
 * Tests MissionDetectionService directly, without an activity: detectFromGps keeps the closest
 * mission inside 500 m and skips those without coordinates, and fetchMissions asks the server,
 * answers a second call from its cache, and falls back to an expired cache when the server cannot
 * be reached. Its suspend calls run inside runBlocking.
 */
package fr.cyvolix.capture

import fr.cyvolix.capture.models.Mission
import fr.cyvolix.capture.services.MissionDetectionService
import fr.cyvolix.capture.utils.ServerInterceptor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Règles de MissionDetectionService : rayon de 500 m, cache de 10 min, cache périmé en secours. */
@RunWith(RobolectricTestRunner::class)
class MissionDetectionTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun detectionKeepsTheNearestMissionWithin500m() = runBlocking {
        // From latitude 48.8566, mission 2 (0.0014° north) is about 156 m away and mission 1
        // (0.0134°) about 1.49 km, so only 2 qualifies; from 48.8400 the nearest, mission 2, is
        // about 2.0 km off and none is returned.
        val missions = listOf(
            Mission(1, "loin", 1, lat = 48.8700, lng = 2.3522),
            Mission(2, "proche", 1, lat = 48.8580, lng = 2.3522),
            Mission(3, "sans coordonnées", 1)
        )
        assertEquals("proche", MissionDetectionService.detectFromGps(context, 48.8566, 2.3522, missions)?.name)
        assertNull(MissionDetectionService.detectFromGps(context, 48.8400, 2.3522, missions))
    }

    @Test
    fun missionsComeFromTheServerThenTheCacheThenTheStaleCache() = runBlocking {
        Backend.logIn()
        val token = appPrefs.getString("auth_token", "")!!
        fun fetches() = Backend.requests.count { it == "GET /api/device/missions" }
        val before = fetches()

        assertEquals(3, MissionDetectionService.fetchMissions(context, token).size)
        Backend.waitFor("requête reçue") { fetches() == before + 1 }
        assertEquals(3, MissionDetectionService.fetchMissions(context, token).size)
        assertEquals(before + 1, fetches())

        // A timestamp of 0 makes the cache look expired and the unreachable port forces the
        // stale-cache path; Backend.use then restores the address so the unknown token gets an
        // empty list.
        appPrefs.edit().putLong("missions_cache_ts", 0L).commit()
        System.setProperty(ServerInterceptor.PROPERTY, "http://127.0.0.1:9")
        assertEquals(3, MissionDetectionService.fetchMissions(context, token).size)
        Backend.use()
        assertEquals(emptyList<Mission>(), MissionDetectionService.fetchMissions(context, "inconnu"))
    }
}
