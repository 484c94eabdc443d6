package fr.cyvolix.capture.services

/**
 * Score de fiabilité en pourcentage ; 0 signifie « pas encore calculé ».
 */
data class TrustScore(
    val score: Int = 0,
    val maxScore: Int = 100,
    val criteria: List<TrustCriterion> = emptyList(),
    val runningApps: List<RunningAppInfo> = emptyList(),
    val runningAppCount: Int = 0,
    val deviceState: DeviceState = DeviceState()
)
