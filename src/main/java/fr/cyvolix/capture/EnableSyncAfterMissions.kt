package fr.cyvolix.capture

suspend fun MainActivity.enableSyncAfterMissions() {
    // If this throws, the line below is skipped and the button stays disabled.
    syncMissions()
    // Réactiver le bouton sync une fois la synchronisation terminée
    binding.btnSyncMissions.isEnabled = true
}
