package fr.cyvolix.capture.services

/**
 * Informations sur une application en cours d'exécution.
 */
data class RunningAppInfo(
    val processName: String,
    val importance: String
)
