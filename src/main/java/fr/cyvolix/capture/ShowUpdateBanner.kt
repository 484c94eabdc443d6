/*
 * Shows a banner announcing the given version; tapping it opens the fixed download URL through an
 * ACTION_VIEW intent.
 */
package fr.cyvolix.capture

import android.content.Intent
import android.net.Uri
import android.view.View

fun MainActivity.showUpdateBanner(latest: String) {
    binding.tvUpdateBanner.text = "Mise à jour disponible : v$latest — touchez pour télécharger"
    binding.tvUpdateBanner.visibility = View.VISIBLE
    // Each call replaces the previous click listener.
    binding.tvUpdateBanner.setOnClickListener {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/download/apk/capture"))
        startActivity(intent)
    }
}
