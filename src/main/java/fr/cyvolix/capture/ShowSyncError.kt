/*
 * Toasts the root's error string, or a fallback when that key is missing.
 */
package fr.cyvolix.capture

import android.widget.Toast

import org.json.JSONObject

fun MainActivity.showSyncError(root: JSONObject) {
    Toast.makeText(this@showSyncError, root.optString("error", "Erreur inconnue"), Toast.LENGTH_SHORT).show()
}
