package com.renrivio.haku_x.apkvision.download

/** One part of the data with its candidate download addresses. */
data class DataPart(
    val size: Long,
    val sha256: String,
    val urls: List<String>,
)
