/*
 * Describes the downloadable data as a list of parts plus an image size and checksum.
 */
package com.renrivio.haku_x.apkvision.download

data class DataManifest(
    val version: String,
    val size: Long,
    val sha256: String,
    val parts: List<DataPart>,
    val format: String,
    val imageSize: Long,
    val imageSha256: String,
)
