package com.renrivio.haku_x.data.hdd

import java.io.IOException
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * The Xbox's FATX file system: a 4 KiB superblock, then the FAT, then clusters numbered from 1
 * (the root directory is cluster 1). Sectors are 512 bytes and every number is little-endian.
 */
object Fatx {
    class Entry(val name: String, val isDirectory: Boolean, val firstCluster: Long, val size: Long, val written: Long)

    /** One partition; [read] fills a buffer from an offset relative to the partition start. */
    class Reader(private val read: (Long, ByteArray) -> Unit, size: Long) {
        private val clusterSize: Long
        private val clusters: Long
        private val wide: Boolean
        private val dataStart: Long

        init {
            val head = ByteArray(12).also { read(0, it) }
            if (String(head, 0, 4, Charsets.ISO_8859_1) != "FATX") throw IOException("not a FATX partition")
            clusterSize = le(head, 8, 4) * 512
            if (clusterSize <= 0) throw IOException("FATX cluster size is 0")
            clusters = size / clusterSize
            // like FAT16 and FAT32: small partitions have 16-bit FAT entries
            wide = clusters >= 65525
            dataStart = 0x1000 + (clusters * (if (wide) 4 else 2) + 0xFFF) / 0x1000 * 0x1000
        }

        /** The entries of the directory at [firstCluster], or of the root for null. */
        fun list(firstCluster: Long?): List<Entry> {
            val out = mutableListOf<Entry>()
            val e = ByteArray(64)
            for (c in chain(firstCluster ?: 1)) {
                for (i in 0 until clusterSize / 64) {
                    read(offset(c) + i * 64, e)
                    val len = e[0].toInt() and 0xFF
                    // 0x00 or 0xFF: no entry was ever written here or after it
                    if (len == 0 || len == 0xFF) return out
                    if (len == 0xE5) continue // deleted
                    out += Entry(
                        String(e, 2, minOf(len, 42), Charsets.ISO_8859_1), e[1].toInt() and 0x10 != 0,
                        le(e, 44, 4), le(e, 48, 4), time(le(e, 54, 2).toInt(), le(e, 52, 2).toInt()),
                    )
                }
            }
            return out
        }

        /** Hands the file's bytes to [sink] cluster by cluster, in one reused buffer. */
        fun readFile(entry: Entry, sink: (ByteArray, Int) -> Unit) {
            var left = entry.size
            val buf = ByteArray(clusterSize.toInt())
            for (c in chain(entry.firstCluster)) {
                if (left <= 0) break
                read(offset(c), buf)
                val n = minOf(left, clusterSize).toInt()
                sink(buf, n); left -= n
            }
            if (left > 0) throw IOException("FATX chain of ${entry.name} ends early")
        }

        private fun offset(cluster: Long) = dataStart + (cluster - 1) * clusterSize

        /** The clusters from [first] along the FAT; ends at an end mark or any number out of range. */
        private fun chain(first: Long) = sequence {
            var c = first
            val w = if (wide) 4 else 2
            val b = ByteArray(w)
            // a chain longer than the partition has clusters loops, so it is cut there
            var steps = 0L
            while (c in 1..clusters && steps++ < clusters) {
                yield(c)
                read(0x1000 + c * w, b)
                c = le(b, 0, w)
            }
        }
    }

    private fun le(b: ByteArray, at: Int, n: Int): Long {
        var v = 0L
        for (i in n - 1 downTo 0) v = v shl 8 or (b[at + i].toLong() and 0xFF)
        return v
    }

    /** A FAT-style packed date and time, years counted from 2000, as local time; 0 when unset or invalid. */
    private fun time(date: Int, time: Int): Long = if (date == 0) 0 else runCatching {
        LocalDateTime.of(2000 + (date shr 9), date shr 5 and 15, date and 31, time shr 11, time shr 5 and 63, (time and 31) * 2)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }.getOrDefault(0)
}
