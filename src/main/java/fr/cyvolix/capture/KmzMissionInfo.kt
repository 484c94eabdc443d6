package fr.cyvolix.capture

/** Une mission KMZ du serveur : nom, nombre de points de passage, date de mise à jour. */
data class KmzMissionInfo(val name: String, val wpCount: Int, val updatedAt: String)
