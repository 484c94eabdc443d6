package fr.cyvolix.capture.utils

import android.os.Build

/** Numéro de série de l'appareil, ou "unknown" quand il n'est pas lisible. */
fun deviceSerial(): String {
    @Suppress("DEPRECATION")
    val legacy: String? = Build.SERIAL
    return legacy ?: try { Build.getSerial() } catch (e: Exception) { "unknown" }
}
