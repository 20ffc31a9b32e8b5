package com.renrivio.haku_x.apkvision

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks [uri] off the main thread, then plays it when usable; otherwise refreshes the model. */
internal suspend fun LauncherModel.playOrRefresh(
    uri: Uri,
    onPlay: (Uri) -> Unit,
) {
    // Only the check runs on IO; onPlay and refresh run on the caller's dispatcher.
    if (withContext(Dispatchers.IO) { usable(uri) }) onPlay(uri) else refresh()
}
