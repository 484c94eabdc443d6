package fr.cyvolix.capture.utils

import android.content.Context
import android.content.pm.PackageManager

object DeviceContextDetector {

    /** Packages de DJI Pilot, les mêmes que ceux que vérifie CameraActivity. */
    val DJI_PILOT_PACKAGES = listOf("dji.industry.pilot", "dji.pilot")

    fun detect(context: Context): DeviceContext =
        if (installedDjiPilot(context) != null) DeviceContext.RC_DJI else DeviceContext.STANDARD

    /** Le premier package DJI Pilot installé, ou null. */
    fun installedDjiPilot(context: Context): String? = DJI_PILOT_PACKAGES.firstOrNull { pkg ->
        try {
            context.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
