/*
 * Shows a short network-error toast; a null exception message appears as null.
 */
package fr.cyvolix.capture

import android.widget.Toast

fun MainActivity.showNetworkError(e: Exception) {
    Toast.makeText(this@showNetworkError, "Erreur réseau : ${e.message}", Toast.LENGTH_SHORT).show()
}
