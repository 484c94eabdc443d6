/*
 * Displays the photos stored in the local database as a three-column grid, with a stats line and a
 * sync button. onCreate inflates the view binding and then wires, in order, the toolbar, the
 * RecyclerView and its adapter, the two LiveData observers, and the FAB click. The full photo list
 * from the DAO feeds the adapter and the counters, and a separate pending-count query shows or
 * hides the FAB. Tapping the FAB asks UploadQueueService to start and shows a toast.
 */
package fr.cyvolix.capture

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import fr.cyvolix.capture.data.AppDatabase
import fr.cyvolix.capture.data.PhotoEntity
import fr.cyvolix.capture.databinding.ActivityGalleryBinding
import fr.cyvolix.capture.databinding.ItemPhotoBinding
import fr.cyvolix.capture.services.UploadQueueService

/**
 * GalleryActivity – galerie de la session courante.
 *
 * Affiche les photos sous forme de grille 3 colonnes (RecyclerView + GridLayoutManager).
 * Chaque vignette affiche :
 *   - La miniature (chargée avec Glide depuis localPath)
 *   - Un badge de statut (✓ synced / ⏳ pending / ✗ error)
 *   - Le numéro de séquence en overlay
 *
 * Un FAB permet de relancer la synchronisation.
 */
class GalleryActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityGalleryBinding
    /**
     * Assigned in setupRecyclerView. It is lateinit, so it must be set before any photo-list
     * callback calls submitList on it.
     */
    private lateinit var adapter: PhotoAdapter
    
    companion object {
        private const val TAG = "ChronoCapture"
        private const val GRID_COLUMNS = 3
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        setupToolbar()
        // Must run before observePhotos, because the list observer reads the lateinit adapter.
        setupRecyclerView()
        observePhotos()
        setupFab()
    }
    
    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.gallery_title)
        
        // Bouton retour
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
    }
    
    private fun setupRecyclerView() {
        adapter = PhotoAdapter()
        binding.recyclerGallery.apply {
            layoutManager = GridLayoutManager(this@GalleryActivity, GRID_COLUMNS)
            // The qualifier is required: inside apply, a bare `adapter` means the RecyclerView's
            // own property, so the line would assign that property to itself and the grid would
            // have no adapter.
            adapter = this@GalleryActivity.adapter
            // Tells RecyclerView that adapter content changes do not alter its own dimensions, so
            // it can skip a full relayout on updates.
            setHasFixedSize(true)
        }
    }
    
    /**
     * Observe la liste des photos depuis la base.
     * Mise à jour automatique dès qu'une photo est ajoutée ou change de statut.
     */
    private fun observePhotos() {
        val dao = AppDatabase.getInstance(this).photoDao()
        
        // The observer is bound to this activity's lifecycle. Each emission replaces the whole
        // grid and recomputes the counters.
        dao.getAll().observe(this) { photos ->
            adapter.submitList(photos)
            
            val total = photos.size
            // "pending" and "uploading" both count as pending. Any other status, such as "error",
            // adds to the total only. For example, statuses synced, pending, uploading, error give
            // total 4, synced 1, pending 2.
            val pending = photos.count { it.status in listOf("pending", "uploading") }
            val synced = photos.count { it.status == "synced" }
            // The arguments are passed as total, synced, pending, and they must stay in the order
            // that the gallery_stats placeholders expect.
            binding.tvGalleryStats.text = getString(
                R.string.gallery_stats, total, synced, pending
            )
            
            // Afficher le placeholder si galerie vide
            binding.tvEmptyGallery.visibility = if (photos.isEmpty()) View.VISIBLE else View.GONE
            
            Log.d(TAG, "Galerie mise à jour : $total photos")
        }
        
        // FAB : nombre de photos en attente
        dao.getPendingCount().observe(this) { count ->
            if (count > 0) {
                // The count comes from its own DAO query, not from the list above. It is put into
                // the content description so the number of waiting photos is read aloud.
                binding.fabSync.show()
                binding.fabSync.contentDescription = getString(R.string.sync_pending, count)
            } else {
                binding.fabSync.hide()
            }
        }
    }
    
    private fun setupFab() {
        binding.fabSync.setOnClickListener {
            // Relance le service de synchronisation
            UploadQueueService.startIfNeeded(this)
            // The toast appears on every tap, whatever startIfNeeded decides to do.
            Toast.makeText(this, getString(R.string.sync_started), Toast.LENGTH_SHORT).show()
        }
    }
    
    // ------------------------------------------------------------------
    // Adaptateur RecyclerView
    // ------------------------------------------------------------------
    
    /**
     * PhotoAdapter – adapte les données PhotoEntity en vues ItemPhotoBinding.
     * submitList remplace la liste entière et rafraîchit toutes les vignettes.
     */
    inner class PhotoAdapter :
        RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>() {
        
        // Liste interne simple (sans DiffUtil)
        private var photos: List<PhotoEntity> = emptyList()
        
        /**
         * Lint warns about full refreshes. The warning is silenced because the adapter has no
         * diffing.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun submitList(newPhotos: List<PhotoEntity>) {
            photos = newPhotos
            // Every visible row is rebound, even when only one photo's status changed.
            notifyDataSetChanged()
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val binding = ItemPhotoBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return PhotoViewHolder(binding)
        }
        
        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            // The position indexes the list stored by the most recent submitList call.
            holder.bind(photos[position])
        }
        
        override fun getItemCount() = photos.size
        
        /**
         * PhotoViewHolder : représente une vignette de galerie.
         */
        inner class PhotoViewHolder(private val itemBinding: ItemPhotoBinding) :
            RecyclerView.ViewHolder(itemBinding.root) {
            
            /**
             * Holders are recycled, so every branch below sets the badge's visibility. Otherwise a
             * reused tile could keep the previous photo's badge.
             */
            fun bind(photo: PhotoEntity) {
                // Charger la miniature depuis le fichier local avec Glide
                Glide.with(itemBinding.root.context)
                    .load(photo.localPath)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(android.R.color.darker_gray)
                    .into(itemBinding.imgThumbnail)
                
                // Badge de statut (couleur + icône)
                val context = itemBinding.root.context
                // Same status strings that observePhotos counts. An unrecognized status hides the
                // badge entirely.
                when (photo.status) {
                    "synced" -> {
                        itemBinding.ivStatusIcon.setImageResource(R.drawable.ic_check_circle)
                        itemBinding.ivStatusIcon.setColorFilter(
                            ContextCompat.getColor(context, R.color.status_synced)
                        )
                        itemBinding.ivStatusIcon.visibility = View.VISIBLE
                    }
                    "pending", "uploading" -> {
                        itemBinding.ivStatusIcon.setImageResource(R.drawable.ic_pending)
                        itemBinding.ivStatusIcon.setColorFilter(
                            ContextCompat.getColor(context, R.color.status_pending)
                        )
                        itemBinding.ivStatusIcon.visibility = View.VISIBLE
                    }
                    "error" -> {
                        itemBinding.ivStatusIcon.setImageResource(R.drawable.ic_error)
                        itemBinding.ivStatusIcon.setColorFilter(
                            ContextCompat.getColor(context, R.color.status_error)
                        )
                        itemBinding.ivStatusIcon.visibility = View.VISIBLE
                    }
                    else -> {
                        itemBinding.ivStatusIcon.visibility = View.GONE
                    }
                }
                
                // Numéro de séquence en overlay
                itemBinding.tvSeqOverlay.text = "#${photo.seqNumber.toString().padStart(3, '0')}"
            }
        }
    }
}
