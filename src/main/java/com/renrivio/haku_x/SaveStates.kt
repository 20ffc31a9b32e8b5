package com.renrivio.haku_x

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.renrivio.haku_x.data.SaveStateStore
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.util.Date

/**
 * Save-state slot picker for the running game: saves, loads and deletes
 * the game's states, each with a thumbnail of the captured frame.
 */
class SaveStates(
    private val activity: NativeCoreActivity,
    gameKey: String,
    discUri: String?,
    private val showDialog: (AlertDialog.Builder) -> AlertDialog,
    private val captureFrame: ((Bitmap?) -> Unit) -> Unit,
) {
    private val store = SaveStateStore(activity, gameKey, discUri)

    fun state(slot: Int) = store.state(slot)

    /**
     * Slot picker. [save] offers slots 1..10 to save into; otherwise the
     * game's saved states are listed, picking one loads it and each row
     * can be deleted.
     */
    fun showSlots(save: Boolean) {
        // Save mode always lists slots 1..10, empty ones included; load mode lists only saved
        // states. A mutable copy lets row deletes remove entries.
        val slots = if (save) (1..10).toMutableList() else store.saved().toMutableList()
        if (slots.isEmpty()) {
            Toast.makeText(activity, R.string.state_none, Toast.LENGTH_SHORT).show()
            return
        }
        val adapter = SlotAdapter(slots, deletable = !save)
        val dialog = showDialog(
            AlertDialog.Builder(activity)
                .setTitle(if (save) R.string.overlay_menu_save_state else R.string.overlay_menu_load_state)
                .setAdapter(adapter) { _, i ->
                    val slot = slots[i]
                    // The slot is read from the list at click time, so row indexes stay correct
                    // after earlier deletions shifted the list.
                    if (save) save(slot) else load(slot)
                }
                .setNegativeButton(android.R.string.cancel, null)
        )
        // Set after the dialog is built; a delete needs a visible row, so the dialog is always
        // assigned by then.
        adapter.dialog = dialog
        if (!save) {
            // Keyboard users have no row button: a delete key on the
            // focused (highlighted) row deletes it too.
            dialog.listView.setOnKeyListener { view, keyCode, event ->
                val i = (view as AdapterView<*>).selectedItemPosition
                // With no highlighted row, as in touch mode, the key is passed on to the list.
                if (keyCode in DELETE_KEYS && i != AdapterView.INVALID_POSITION) {
                    // Both key-down and key-up are consumed so the list never acts on the key
                    // itself, but the delete runs only on ACTION_UP, so one press asks once even
                    // if the key repeats while held.
                    if (event.action == KeyEvent.ACTION_UP) adapter.delete(adapter.getItem(i))
                    true
                } else false
            }
        }
    }

    /**
     * Manual save: state + thumbnail of the still-running game, behind a
     * busy dialog. A core save failure is shown in a dialog. A missing
     * frame stores the state without a thumbnail rather than failing it.
     */
    fun save(slot: Int) {
        store.prepare()
        val progress = showDialog(
            AlertDialog.Builder(activity)
                .setView(BusyView(activity, activity.getString(R.string.state_saving, slot)).view)
                .setCancelable(false)
        )
        Thread {
            val error = NativeCoreActivity.nativeSaveState(store.state(slot).absolutePath)
            activity.runOnUiThread {
                if (error != null) {
                    progress.dismiss()
                    showDialog(
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.state_save_failed_title)
                            .setMessage(error)
                            .setPositiveButton(android.R.string.ok, null)
                    )
                    return@runOnUiThread
                }
                // The frame is captured only after the core save succeeds, and the JPEG is written
                // on a further thread to keep compression off the UI thread.
                captureFrame { frame ->
                    Thread {
                        // With no frame, the slot's old thumbnail, of the state this save replaced,
                        // is deleted.
                        frame?.let {
                            // A thumbnail that fails to write is dropped silently; the state is
                            // already saved and the toast still reports success.
                            runCatching {
                                FileOutputStream(store.thumb(slot)).use { out ->
                                    it.compress(Bitmap.CompressFormat.JPEG, 90, out)
                                }
                            }
                        } ?: store.thumb(slot).delete()
                        activity.runOnUiThread {
                            progress.dismiss()
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.state_saved, slot),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }.start()
                }
            }
        }.start()
    }

    fun load(slot: Int) {
        // The state is checked by the core off the UI thread; only a clean
        // check restarts into it.
        val file = store.state(slot)
        Thread {
            val error = NativeCoreActivity.nativeStateCheck(file.absolutePath)
            activity.runOnUiThread {
                if (error != null) {
                    showDialog(
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.state_load_failed_title)
                            .setMessage(error)
                            .setPositiveButton(android.R.string.ok, null)
                    )
                    return@runOnUiThread
                }
                // Hand the slot thumbnail to the relaunch backdrop.
                // Best-effort: a failed copy removes the held frame.
                val held = RelaunchActivity.heldFrame(activity)
                // With no thumbnail for the slot, copyTo throws, and the held frame is deleted, so
                // an earlier game's frame is never shown as this state's backdrop.
                runCatching { store.thumb(slot).copyTo(held, overwrite = true) }
                    .onFailure { held.delete() }
                activity.restartInto(file.absolutePath)
            }
        }.start()
    }

    fun confirmDelete(slot: Int, onDeleted: () -> Unit) {
        showDialog(
            AlertDialog.Builder(activity)
                .setTitle(R.string.state_delete_title)
                .setMessage(activity.getString(R.string.state_delete_message, slot))
                .setPositiveButton(R.string.state_delete) { _, _ ->
                    store.delete(slot)
                    // Runs only after the user confirms; cancelling leaves the list unchanged.
                    onDeleted()
                }
                .setNegativeButton(android.R.string.cancel, null)
        )
    }

    inner class SlotAdapter(
        private val slots: MutableList<Int>,
        private val deletable: Boolean,
    ) : BaseAdapter() {
        private val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

        /** the hosting picker, for dismissing when its last slot goes */
        var dialog: AlertDialog? = null

        override fun getCount() = slots.size
        override fun getItem(i: Int) = slots[i]
        /**
         * The slot number is unique in the list, so it serves as a stable row id.
         */
        override fun getItemId(i: Int) = slots[i].toLong()

        override fun getView(i: Int, convertView: View?, parent: ViewGroup?): View {
            val slot = slots[i]
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(8), dp(8), dp(8))
            }
            val image = ImageView(activity).apply {
                layoutParams = LinearLayout.LayoutParams(dp(96), dp(72))
                scaleType = ImageView.ScaleType.CENTER_CROP
                // A grey placeholder stays visible when there is no thumbnail or it fails to
                // decode.
                setBackgroundColor(0xFF444444.toInt())
            }
            store.thumb(slot).let { thumb ->
                if (thumb.exists()) {
                    // decode small: the list starts a row per slot
                    val bmp = BitmapFactory.decodeFile(
                        thumb.path,
                        BitmapFactory.Options().apply { inSampleSize = 4 }
                    )
                    if (bmp != null) image.setImageBitmap(bmp)
                }
            }
            val file = store.state(slot)
            val text = TextView(activity).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                setPadding(dp(16), 0, 0, 0)
                textSize = 16f
                // Save mode can list unsaved slots, which show the empty label instead of a date.
                this.text = activity.getString(R.string.state_slot, slot) +
                    "\n" + if (file.exists()) format.format(Date(file.lastModified()))
                else activity.getString(R.string.state_empty)
            }
            row.addView(image)
            row.addView(text)
            if (deletable) {
                row.addView(ImageView(activity).apply {
                    setImageResource(android.R.drawable.ic_menu_delete)
                    contentDescription = activity.getString(R.string.state_delete)
                    val pad = dp(8)
                    setPadding(pad, pad, pad, pad)
                    // No keyboard stop on the button: the list row under it
                    // remains the only thing one delete press can mean.
                    isFocusable = false
                    setOnClickListener { delete(slot) }
                })
            }
            return row
        }

        fun delete(slot: Int) = confirmDelete(slot) {
            // Update the list in place; close the picker when it empties.
            slots.remove(slot)
            // An emptied load list is closed, never left open showing no rows.
            if (slots.isEmpty()) dialog?.dismiss() else notifyDataSetChanged()
        }
    }

    /**
     * Converts dp to whole pixels, truncating: at density 2.0, dp(16) is 32 px, and at 1.5, dp(8)
     * is 12 px.
     */
    fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), activity.resources.displayMetrics
    ).toInt()

    companion object {
        /** gamepad X, DEL = backspace, FORWARD_DEL */
        val DELETE_KEYS = setOf(KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_FORWARD_DEL)
    }
}
