package fr.cyvolix.capture

import fr.cyvolix.capture.utils.ServerInterceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Le stand-in du serveur (stubs/server), lancé une fois par JVM de test sur un port local libre ;
 * `capture.server` y envoie les requêtes de l'application. [requests] garde les lignes « MÉTHODE chemin ».
 */
object Backend {
    val store: File = Files.createTempDirectory("backend-store").toFile()
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val url: String by lazy { start() }

    private fun start(): String {
        val port = ServerSocket(0).use { it.localPort }
        val java = ProcessHandle.current().info().command().get()
        val process = ProcessBuilder(java, "stubs/server/BackendServer.java", "$port",
            "stubs/server/backend-data.tsv", store.path).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val ready = CountDownLatch(1)
        Thread {
            process.inputStream.bufferedReader().forEachLine { line ->
                if (line.startsWith("BackendServer")) ready.countDown() else requests += line
            }
        }.apply { isDaemon = true }.start()
        check(ready.await(60, TimeUnit.SECONDS)) { "BackendServer n'a pas démarré" }
        return "http://127.0.0.1:$port"
    }

    /** Pointe l'application sur le stand-in. */
    fun use() {
        System.setProperty(ServerInterceptor.PROPERTY, url)
    }

    /** Un token de session neuf pour l'utilisateur « pilote » des données du stand-in. */
    fun token(): String {
        val body = """{"username":"pilote","password":"chantier2026"}"""
            .toRequestBody("application/json".toMediaType())
        val response = OkHttpClient().newCall(Request.Builder().url("$url/api/device/login").post(body).build()).execute()
        return JSONObject(response.body!!.string()).getString("token")
    }

    /**
     * Ouvre une session : token et nom affiché enregistrés comme après la connexion. Robolectric
     * donne une application neuve à chaque test ; le singleton de la base est oublié avec l'ancienne.
     */
    fun logIn() {
        fr.cyvolix.capture.data.AppDatabase::class.java.getDeclaredField("instance")
            .apply { isAccessible = true }.set(null, null)
        use()
        appPrefs.edit().putString("auth_token", token()).putString("display_name", "Jeanne Martin").apply()
    }

    /** GET brut sur le stand-in. */
    fun get(path: String): String =
        OkHttpClient().newCall(Request.Builder().url(url + path).build()).execute().body!!.string()

    /** Attend qu'une condition devienne vraie, en faisant tourner la boucle principale. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Délai dépassé : $what" }
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}

/** Les vues d'une activité lancée, par la classe de binding de son layout. */
fun <T> android.app.Activity.views(bind: (android.view.View) -> T): T =
    bind(findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))

val appPrefs: android.content.SharedPreferences
    get() = org.robolectric.RuntimeEnvironment.getApplication()
        .getSharedPreferences("chrono_capture", android.content.Context.MODE_PRIVATE)
