/*
 * Shows stored crop items in a grid, newest first, and lets the user toggle selections, delete
 * single entries or wipe everything. It returns the selected items to the caller. setupViews
 * builds the adapter and subscribes to imageDao.queryAll on the io scheduler, with results
 * delivered on the main thread. The adapter's items list is the state that every handler reads and
 * edits in place. The popup and item-click handlers in the companion find rows by the tapped
 * view's tag string through indexOfSharedFileByUrl. Selections leave through returnResult, as a
 * parcelable list under "result" inside a bundle stored under "recent_files".
 */
package velvovan.iconcropapp

import adapters.SharedFilesAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imagepick.BaseImageActivity
import app.settings.SettingsStore
import model.CropItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.util.Collections

class RecentFilesActivity : BaseImageActivity() {
    private lateinit var emptyList: View
    private lateinit var sharedFilesAdapter: SharedFilesAdapter
    private lateinit var imageOptionPreferences: SettingsStore
    /**
     * This holds the query subscription added in setupViews; onDestroy calls dispose() on it.
     */
    private var subscriptions: CompositeDisposable = CompositeDisposable()
    /**
     * Orders items by createdAt descending: if the first item's createdAt is earlier than the
     * second's, compareByDate returns a positive value, so the later item sorts first.
     */
    val dateComparator = java.util.Comparator { cropItemOne: CropItem, cropItemTwo: CropItem -> compareByDate(cropItemOne, cropItemTwo) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.recent_files)
        // Must be created before setupViews, which reads maxValue from it for the toolbar title.
        imageOptionPreferences = SettingsStore.create(this)
        subscriptions = CompositeDisposable()
        setupViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.clear()
        menuInflater.inflate(R.menu.menu_recent_items, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptions.dispose()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The base result is ignored and true is returned for every item, matched or not.
        super.onOptionsItemSelected(item)
        if (item.itemId == R.id.clear_cache) {
            clearCache()
        } else if (item.itemId == R.id.action_add_image) {
            addSelectedFiles()
        }
        return true
    }

    override fun onStart() {
        super.onStart()
        updateTitleFromBackStack()
    }

    /**
     * With two or more back-stack entries one is popped and the title refreshed; with one or none
     * the activity finishes.
     */
    override fun navigateBack() {
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
            updateTitleFromBackStack()
        } else {
            finish()
        }
    }

    /**
     * With no row selected a warning dialog is shown and nothing is returned; otherwise the
     * selected items are collected in adapter order and sent back.
     */
    private fun addSelectedFiles() {
        if (!hasSelection()) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.select_files_warning)
                .setPositiveButton(getString(R.string.ok_dialog)) { di, i -> dismissDialog(di, i) }
                .setIcon(R.drawable.ic_photo_library)
                .setTitle(getString(R.string.selected_files))
            val dialog = builder.create()
            dialog.show()
        } else {
            val result = ArrayList<CropItem>()
            for (sharedFile in sharedFilesAdapter.items) {
                if (sharedFile.isSelected) result.add(sharedFile)
            }
            returnResult(result)
        }
    }

    private fun dismissDialog(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    /**
     * Deletes every stored record through imageDao and empties the shared list in place, then
     * redraws the whole grid.
     */
    private fun clearCache() {
        imageDao.clearAll()
        sharedFilesAdapter.items.clear()
        sharedFilesAdapter.notifyDataSetChanged()
    }

    private fun hasSelection(): Boolean {
        for (sharedFile in sharedFilesAdapter.items) {
            if (sharedFile.isSelected) return true
        }
        return false
    }

    private fun removeFile(
        imageFile: CropItem
    ) {
        val dao = imageDao
        // The row is found by id through indexOfFile, not by object identity.
        val position = indexOfFile(imageFile)
        val imageId = imageFile.id
        // Files without an id, or not in the list, are left untouched. The row is removed from
        // the list before its record is deleted.
        if (imageId != null && position != -1) {
            val sharedFiles = sharedFilesAdapter.items
            sharedFiles.removeAt(position)
            sharedFilesAdapter.notifyItemRemoved(position)
            dao.deleteById(imageId)
        }
    }

    /**
     * Linear scan that returns the first row whose id equals the file's id, or -1.
     */
    private fun indexOfFile(imageFile: CropItem): Int {
        val sharedFiles = sharedFilesAdapter.items
        for (i in sharedFiles.indices) {
            val sharedFile = sharedFiles[i]
            // A null id never matches, even against another null id.
            if (sharedFile.id != null && sharedFile.id == imageFile.id) {
                return i
            }
        }
        return -1
    }

    /**
     * If either createdAt is null the result is 0, so that pair counts as equal.
     */
    private fun compareByDate(cropItemOne: CropItem, cropItemTwo: CropItem): Int {
        var result = 0
        if (cropItemOne.createdAt != null && cropItemTwo.createdAt != null) {
            result = cropItemTwo.createdAt!!.compareTo(cropItemOne.createdAt!!)
        }
        return result
    }

    private fun returnResult(result: ArrayList<CropItem>) {
        val data = Intent()
        val bundle = Bundle()
        // Callers must first read the bundle under "recent_files", then the list under "result"
        // inside it.
        bundle.putParcelableArrayList("result", result)
        data.putExtra("recent_files", bundle)
        // Callers must compare the result code against this literal value.
        setResult(0x7B, data)
        finish()
    }

    /**
     * The adapter is created before the subscription is added, because onNext writes into its
     * items list.
     */
    private fun setupViews() {
        emptyList = findViewById(R.id.no_files_container)
        // Kept hidden until the first query result shows whether there is anything to list.
        emptyList.visibility = View.GONE
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar =  supportActionBar
        val maxValue = imageOptionPreferences.maxValue
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left)
            // The title is formatted with the stored maxValue.
            actionBar.setTitle(getString(R.string.recent_files_with_number, maxValue))
        }
        val recyclerView = findViewById<RecyclerView>(R.id.shared_files)
        // The number of grid columns comes from a resource, so it can differ per configuration.
        val columnsCount = resources.getInteger(R.integer.files_column_span_size)
        val layoutManager = GridLayoutManager(this, columnsCount)
        layoutManager.setOrientation(RecyclerView.VERTICAL)
        recyclerView.layoutManager = layoutManager
        val items = ArrayList<CropItem>()
        sharedFilesAdapter = SharedFilesAdapter(this, items)
        recyclerView.adapter = sharedFilesAdapter
        sharedFilesAdapter.setMoreClickListener { view -> showPopupMenu(this, view) }
        sharedFilesAdapter.setItemClickListener { view: View -> onSharedItemClick(this, view) }
        subscriptions.add(
            imageDao.queryAll()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<List<CropItem>>() {
                    override fun onComplete() {
                    }

                    // An error ends the stream and leaves both the list and the empty view as they
                    // were.
                    override fun onError(e: Throwable) {
                    }

                    override fun onNext(list: List<CropItem>) {
                        // The emitted list is sorted in place, newest first, before it is copied
                        // into the adapter.
                        Collections.sort(list, dateComparator)
                        // Rows are filled only while the adapter list is empty. For example, once
                        // three items are loaded, later emissions are dropped; after clearCache
                        // empties the list, the next emission is loaded again.
                        if (sharedFilesAdapter.items.size == 0) {
                            emptyList.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                            sharedFilesAdapter.items.clear()
                            sharedFilesAdapter.items.addAll(list)
                            sharedFilesAdapter.notifyDataSetChanged()
                        }
                    }

                })
        )
        // Requests a rebuild of the options menu, which reruns onCreateOptionsMenu.
        invalidateOptionsMenu()
    }

    companion object {
        /**
         * The popup is anchored to the tapped "more" view, whose tag string later identifies the
         * row.
         */
        private fun showPopupMenu(
            activity: RecentFilesActivity,
            view: View
        ) {
            val popup = PopupMenu(activity, view)
            val menu = popup.menu
            popup.menuInflater.inflate(R.menu.recent_file_more_actions, menu)
            popup.setOnMenuItemClickListener { item -> onPopupMenuItemClicked(view, activity, item) }
            popup.show()
        }

        private fun onPopupMenuItemClicked(
            view: View,
            activity: RecentFilesActivity,
            item: MenuItem
        ): Boolean {
            var result = false
            if (item.itemId == R.id.action_delete) {
                // The tag must be a String; any other tag type makes the cast throw. Deletion goes
                // through removeFile, which also needs a non-null id.
                val url = view.tag as String
                val positionInAdapter =
                    activity.indexOfSharedFileByUrl(
                        activity.sharedFilesAdapter,
                        url
                    )
                if (positionInAdapter != -1) {
                    val imageFile = activity.sharedFilesAdapter.items[positionInAdapter]
                    activity.removeFile(imageFile)
                }
                // Delete reports handled even when no row matched the tag; other items return
                // false.
                result = true
            }
            return result
        }

        /**
         * Flips isSelected on the row whose url matches the tag and redraws only that row.
         * addSelectedFiles and hasSelection read these flags.
         */
        private  fun onSharedItemClick(activity: RecentFilesActivity, view: View) {
            val url = view.tag as String
            val index = activity.indexOfSharedFileByUrl(activity.sharedFilesAdapter, url)
            if (index != -1) {
                val imageFile = activity.sharedFilesAdapter.items[index]
                imageFile.isSelected = !imageFile.isSelected
                activity.sharedFilesAdapter.notifyItemChanged(index)
            }
        }
    }
}
