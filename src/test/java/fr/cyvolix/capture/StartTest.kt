/*
 * Tests the launch path: the splash screen with its title and version, which after two seconds
 * finishes and opens login without a stored auth_token or main with one; and the login screen,
 * which rejects empty fields before any request, shows the server's refusal, then stores token,
 * username and display name and opens main. Backend.use before each test points the app at Backend
 * without a session.
 */
package fr.cyvolix.capture

import android.os.Looper
import android.view.View
import fr.cyvolix.capture.databinding.ActivityLoginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs 1 et 2 : lancement, puis connexion sur le stand-in du serveur. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * appPrefs is the app's shared preferences; the splash test writes auth_token here to choose
     * the next screen.
     */
    private val prefs = appPrefs

    @Before
    fun pointAtBackend() = Backend.use()

    private fun nextActivityAfterSplash(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val title = splash.findViewById<android.widget.TextView>(R.id.tvSplashTitle).text
        assertEquals("ChronoCapture", title.toString())
        assertEquals("v1.3.0", splash.findViewById<android.widget.TextView>(R.id.tvSplashVersion).text.toString())
        // Advancing the main looper by 2 s runs the splash's delayed step that finishes it and
        // starts the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assert(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun splashOpensLoginWithoutTokenAndMainWithOne() {
        assertEquals(LoginActivity::class.java.name, nextActivityAfterSplash())
        // A stored token, here a single letter, sends the second splash to main.
        prefs.edit().putString("auth_token", "t").apply()
        assertEquals(MainActivity::class.java.name, nextActivityAfterSplash())
    }

    @Test
    fun loginRefusesEmptyFieldsThenShowsServerErrorThenStoresTheSession() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val b = activity.views(ActivityLoginBinding::bind)
        val before = Backend.requests.size

        // Only the username is filled, so only the password field gets an error and no request
        // reaches Backend.
        b.editUsername.setText("pilote")
        b.btnLogin.performClick()
        assertNotNull(b.layoutPassword.error)
        assertNull(b.layoutUsername.error)
        assertEquals(before, Backend.requests.size)

        b.editPassword.setText("mauvais")
        b.btnLogin.performClick()
        // The progress bar shows while the login request is in flight.
        assertEquals(View.VISIBLE, b.progressLogin.visibility)
        Backend.waitFor("refus") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Identifiant ou mot de passe incorrect", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertNull(prefs.getString("auth_token", null))

        b.editPassword.setText("chantier2026")
        b.btnLogin.performClick()
        Backend.waitFor("connexion") { activity.isFinishing }
        // The checked length, 36, matches a UUID in its 8-4-4-4-12 text form.
        assertEquals(36, prefs.getString("auth_token", "")?.length)
        assertEquals("pilote", prefs.getString("username", null))
        assertEquals("Jeanne Martin", prefs.getString("display_name", null))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
