/*
 * Shows a long toast saying no KMZ missions are available yet.
 */
package fr.cyvolix.capture

import android.widget.Toast

fun MainActivity.showNoKmzMissions() {
    Toast.makeText(this@showNoKmzMissions, "Aucune mission KMZ disponible — exportez d'abord depuis le Mission Planner", Toast.LENGTH_LONG).show()
}
