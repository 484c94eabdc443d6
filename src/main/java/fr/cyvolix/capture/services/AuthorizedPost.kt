package fr.cyvolix.capture.services

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/** POST avec le token de l'appareil (X-Api-Token et Bearer) ; vrai quand le serveur l'accepte. */
internal fun OkHttpClient.postWithToken(url: String, token: String, body: RequestBody): Boolean {
    val request = Request.Builder().url(url)
        .header("X-Api-Token", token)
        .header("Authorization", "Bearer $token")
        .post(body)
        .build()
    return newCall(request).execute().use { it.isSuccessful }
}
