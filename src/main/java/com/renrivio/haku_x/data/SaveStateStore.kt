package com.renrivio.haku_x.data

import android.content.Context
import java.io.File

/** The save-state files of one game: slot N is `N.state` with its `N.jpg` thumbnail. */
class SaveStateStore(context: Context, gameKey: String, discUri: String?) {
    // The disc's URI is recorded inside each state by the core, which refuses another disc's.
    private val dir = File(context.filesDir, "states/$gameKey")

    fun state(slot: Int) = File(dir, "$slot.state")

    fun thumb(slot: Int) = File(dir, "$slot.jpg")

    /** the slots that hold a state, in order */
    fun saved() = (1..10).filter { state(it).exists() }

    fun prepare() = dir.mkdirs()

    fun delete(slot: Int) {
        state(slot).delete()
        thumb(slot).delete()
    }
}
