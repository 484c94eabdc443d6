package fr.cyvolix.capture.utils

/** Type d'appareil : radiocommande DJI (DJI Pilot installé) ou autre appareil. */
enum class DeviceContext { RC_DJI, STANDARD }
