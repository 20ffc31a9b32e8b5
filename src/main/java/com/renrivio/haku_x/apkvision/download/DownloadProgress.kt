/*
 * Per-stage byte count, total and speed, with fraction returning 0 when total is 0.
 */
package com.renrivio.haku_x.apkvision.download

data class DownloadProgress(
    val stage: String,
    val bytes: Long,
    val total: Long,
    val bytesPerSecond: Long = 0L,
) { val fraction: Float get() = if (total == 0L) 0f else bytes.toFloat() / total }
