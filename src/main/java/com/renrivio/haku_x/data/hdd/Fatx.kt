package com.renrivio.haku_x.data.hdd

object Fatx {
    class Entry(val name: String, val isDirectory: Boolean, val firstCluster: Long, val size: Long, val written: Long)

    class Reader(read: (Long, ByteArray) -> Unit, size: Long) {
        fun list(firstCluster: Long?): List<Entry> = emptyList()

        fun readFile(entry: Entry, sink: (ByteArray, Int) -> Unit) {
        }
    }
}
