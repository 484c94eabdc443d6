package fr.cyvolix.capture.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Une photo prise par l'application. status : "pending", "uploading", "synced" ou "error".
 */
@Entity(tableName = "photos")
data class PhotoEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "local_path") val localPath: String,
    val sha256: String,
    @ColumnInfo(name = "mission_id") val missionId: Int? = null,
    @ColumnInfo(name = "chantier_id") val chantierId: Int? = null,
    @ColumnInfo(name = "mission_name") val missionName: String? = null,
    @ColumnInfo(name = "chantier_name") val chantierName: String? = null,
    val status: String = "pending",
    @ColumnInfo(name = "seq_number") val seqNumber: Int,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val altitude: Double? = null,
    @ColumnInfo(name = "captured_at") val capturedAt: Long = System.currentTimeMillis()
)
