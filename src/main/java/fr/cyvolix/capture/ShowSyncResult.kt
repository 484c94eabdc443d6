/*
 * Reports a sync outcome with a toast, refreshes the KMZ count, then lists available missions if
 * any.
 */
package fr.cyvolix.capture

import android.widget.Toast

fun MainActivity.showSyncResult(downloaded: Int, skipped: Int, available: List<KmzMissionInfo>) {
    // For example, 0 downloaded and 3 skipped gives the up-to-date message citing 3.
    val msg = if (downloaded > 0)
        "$downloaded mission(s) téléchargée(s), $skipped déjà présente(s)"
    else
        "Missions à jour ($skipped sur la RC)"
    Toast.makeText(this@showSyncResult, msg, Toast.LENGTH_SHORT).show()
    updateKmzCount()
    if (available.isNotEmpty()) {
        showMissionListDialog(available.map { Triple(it.name, it.wpCount, it.updatedAt) })
    }
}
