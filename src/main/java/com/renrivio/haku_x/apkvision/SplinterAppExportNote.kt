package com.renrivio.haku_x.apkvision

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Exports the logs into the selected [tree] and reports the outcome in [note]. */
internal suspend fun exportLogsWithNote(
    context: Context,
    tree: Uri,
    note: MutableState<String>,
) {
    // The export runs on IO. The note is written after withContext returns, on the caller's
    // dispatcher.
    val folder = withContext(Dispatchers.IO) { exportLogs(context, tree) }
    note.value = if (folder == null) {
        "Could not export the report."
    } else {
        "Report saved: $folder"
    }
}
