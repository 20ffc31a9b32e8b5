/*
 * Immutable download status: a running flag, the latest progress or null, a user message and an
 * optional installed Uri.
 */
package com.renrivio.haku_x.apkvision.download

import android.net.Uri

data class DownloadState(
    val running: Boolean = false,
    val progress: DownloadProgress? = null,
    val message: String = "Download the game files. Interrupted downloads can be resumed.",
    val installed: Uri? = null,
)
