/*
 * Holds one mission as decoded by Gson, with @SerializedName mapping snake_case JSON keys onto
 * camelCase fields.
 */
package fr.cyvolix.capture.models

import com.google.gson.annotations.SerializedName

/**
 * Fields without an annotation, such as distanceM, are matched by their own names. Position and
 * distance stay nullable, and kmzAvailable defaults to false.
 */
data class Mission(
    val id: Int,
    val name: String,
    @SerializedName("chantier_id") val chantierId: Int,
    @SerializedName("chantier_name") val chantierName: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    @SerializedName("kmz_available") val kmzAvailable: Boolean = false,
    @SerializedName("updated_at") val updatedAt: String = "",
    val distanceM: Float? = null
)
