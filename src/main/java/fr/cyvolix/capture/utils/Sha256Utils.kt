package fr.cyvolix.capture.utils

import java.io.File
import java.security.MessageDigest

object Sha256Utils {

    /** SHA-256 du fichier en 64 caractères hexadécimaux minuscules, lu par blocs de 8 Kio. */
    fun compute(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read: Int
            while (input.read(buffer).also { read = it } != -1) {
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
