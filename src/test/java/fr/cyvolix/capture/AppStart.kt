package fr.cyvolix.capture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Le démarrage de l'application comme un utilisateur l'ouvre : l'activité de lancement, puis
 * l'écran qu'elle ouvre, avec les textes visibles imprimés et une capture PNG de chacun sous
 * target/. Sans `capture.server`, le stand-in du serveur est lancé sur un port local.
 * Lancé par la commande de démarrage du README, pas par la suite de tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        if (System.getProperty("capture.server").isNullOrBlank()) Backend.use()
        println("Serveur : ${System.getProperty("capture.server")}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show(splash, "1-splash")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(splash).nextStartedActivity ?: error("le lancement n'a ouvert aucun écran")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
            .setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        show(screen, "2-" + screen.javaClass.simpleName)
    }

    private fun show(activity: Activity, name: String) {
        println("=== ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(capture : ${file.path})")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty()
            when {
                text.isNotBlank() -> println("  $text")
                view is EditText && !view.hint.isNullOrBlank() -> println("  [${view.hint}]")
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
