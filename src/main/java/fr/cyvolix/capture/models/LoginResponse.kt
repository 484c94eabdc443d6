/*
 * Login reply as decoded by Gson: token and username, plus an optional display name read from the
 * display_name key and optional error text.
 */
package fr.cyvolix.capture.models

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val token: String,
    val username: String,
    @SerializedName("display_name") val displayName: String? = null,
    val error: String? = null
)
