/*
 * Shows a short toast reporting the response's HTTP status code.
 */
package fr.cyvolix.capture

import android.widget.Toast

import okhttp3.Response

fun MainActivity.showServerError(response: Response) {
    Toast.makeText(this@showServerError, "Erreur serveur : ${response.code}", Toast.LENGTH_SHORT).show()
}
