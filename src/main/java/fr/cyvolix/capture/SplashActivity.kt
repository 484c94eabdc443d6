package fr.cyvolix.capture

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import fr.cyvolix.capture.databinding.ActivitySplashBinding

/**
 * Écran de lancement : titre, sous-titre et version, puis la connexion quand aucun token n'est
 * enregistré, sinon l'écran principal.
 */
class SplashActivity : AppCompatActivity() {

    companion object {
        private const val PREFS_NAME = "chrono_capture"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val SPLASH_DURATION_MS = 1500L
    }

    private lateinit var binding: ActivitySplashBinding
    private val handler = Handler(Looper.getMainLooper())
    private val openNext = Runnable {
        val token = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_AUTH_TOKEN, null)
        val next = if (token.isNullOrBlank()) LoginActivity::class.java else MainActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvSplashVersion.text = "v${packageManager.getPackageInfo(packageName, 0).versionName}"
        handler.postDelayed(openNext, SPLASH_DURATION_MS)
    }

    override fun onDestroy() {
        handler.removeCallbacks(openNext)
        super.onDestroy()
    }
}
