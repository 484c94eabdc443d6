package fr.cyvolix.capture.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PhotoDao {

    @Insert
    fun insertPhoto(photo: PhotoEntity): Long

    /** Toutes les photos, la plus récente en premier. */
    @Query("SELECT * FROM photos ORDER BY captured_at DESC, id DESC")
    fun getAll(): LiveData<List<PhotoEntity>>

    /** Photos pas encore envoyées : en attente ou en cours d'envoi. */
    @Query("SELECT COUNT(*) FROM photos WHERE status IN ('pending', 'uploading')")
    fun getPendingCount(): LiveData<Int>

    /** Photos prises depuis [sinceMs] (début du jour pour l'écran principal). */
    @Query("SELECT COUNT(*) FROM photos WHERE captured_at >= :sinceMs")
    fun getCountSince(sinceMs: Long): LiveData<Int>

    /** La plus ancienne photo au statut [status], ou null. */
    @Query("SELECT * FROM photos WHERE status = :status ORDER BY id ASC LIMIT 1")
    fun getNextWithStatus(status: String): PhotoEntity?

    @Query("UPDATE photos SET status = :to WHERE status = :from")
    fun updateStatusWhere(from: String, to: String)

    @Query("UPDATE photos SET status = :status WHERE id = :id")
    fun updateStatus(id: Long, status: String)
}
