package fr.cyvolix.capture.services

/**
 * Un critère du score de fiabilité : points obtenus sur maxPoints, et le détail affichable.
 */
data class TrustCriterion(
    val id: String,
    val label: String,
    val points: Int,
    val maxPoints: Int,
    val passed: Boolean,
    val detail: String
)
