package fr.cyvolix.capture

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import fr.cyvolix.capture.databinding.ActivityLoginBinding
import fr.cyvolix.capture.models.LoginResponse
import fr.cyvolix.capture.utils.ServerInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Connexion de l'appareil : identifiant et mot de passe envoyés au serveur, token, identifiant et
 * nom affiché enregistrés, puis l'écran principal.
 */
class LoginActivity : AppCompatActivity() {

    companion object {
        private const val PREFS_NAME = "chrono_capture"
        private const val LOGIN_URL = "https://tracking.example/api/device/login"
    }

    private lateinit var binding: ActivityLoginBinding
    private val gson = Gson()
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(ServerInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnLogin.setOnClickListener { attemptLogin() }
    }

    private fun attemptLogin() {
        val username = binding.editUsername.text?.toString()?.trim().orEmpty()
        val password = binding.editPassword.text?.toString().orEmpty()
        binding.layoutUsername.error = if (username.isEmpty()) getString(R.string.field_required) else null
        binding.layoutPassword.error = if (password.isEmpty()) getString(R.string.field_required) else null
        if (username.isEmpty() || password.isEmpty()) return

        setLoading(true)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { login(username, password) }
            setLoading(false)
            result.fold(
                onSuccess = { onLoggedIn(it) },
                onFailure = { Toast.makeText(this@LoginActivity, it.message, Toast.LENGTH_LONG).show() }
            )
        }
    }

    /** La réponse du serveur, ou son erreur (ou l'échec HTTP) en échec. */
    private fun login(username: String, password: String): Result<LoginResponse> = try {
        val json = gson.toJson(mapOf("username" to username, "password" to password))
        val request = Request.Builder().url(LOGIN_URL)
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            val parsed = runCatching { gson.fromJson(body, LoginResponse::class.java) }.getOrNull()
            when {
                response.isSuccessful && !parsed?.token.isNullOrEmpty() -> Result.success(parsed!!)
                else -> Result.failure(Exception(parsed?.error ?: "Erreur serveur : ${response.code}"))
            }
        }
    } catch (e: Exception) {
        Result.failure(Exception("Erreur réseau : ${e.message}"))
    }

    private fun onLoggedIn(resp: LoginResponse) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .putString("auth_token", resp.token)
            .putString("username", resp.username)
            .putString("display_name", resp.displayName ?: resp.username)
            .apply()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun setLoading(loading: Boolean) {
        binding.progressLogin.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnLogin.isEnabled = !loading
    }
}
