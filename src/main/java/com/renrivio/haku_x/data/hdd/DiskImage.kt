package com.renrivio.haku_x.data.hdd

class DiskImage(val size: Long) {
    fun read(offset: Long, buffer: ByteArray) {
    }
}
