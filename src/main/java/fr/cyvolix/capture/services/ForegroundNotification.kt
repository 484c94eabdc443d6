package fr.cyvolix.capture.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.os.Build
import androidx.core.app.NotificationCompat

/** Passe le service au premier plan avec sa propre notification, dans son propre canal. */
internal fun Service.startForegroundWith(channelId: String, channelName: String, id: Int, text: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        )
    }
    val notification = NotificationCompat.Builder(this, channelId)
        .setContentTitle("ChronoCapture — $channelName")
        .setContentText(text)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setOngoing(true)
        .build()
    startForeground(id, notification)
}
