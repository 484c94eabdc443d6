package fr.cyvolix.capture.utils

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Quand la propriété système `capture.server` est posée (ex. http://127.0.0.1:8765), chaque requête
 * part vers ce schéma, cet hôte et ce port, avec le même chemin, la même requête, les mêmes en-têtes
 * et le même corps. Sans elle, rien ne change.
 */
object ServerInterceptor : Interceptor {
    const val PROPERTY = "capture.server"

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val server = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }?.toHttpUrl()
            ?: return chain.proceed(request)
        val url = request.url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
