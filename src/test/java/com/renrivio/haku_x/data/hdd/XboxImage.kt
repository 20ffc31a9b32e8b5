package com.renrivio.haku_x.data.hdd

import java.io.*

/** A sparse 7633 MiB Xbox disk with empty FATX X:, C: and, if [withE], E: at XboxHdd's offsets. */
class XboxImage(file: File, withE: Boolean = true) : Closeable {
    private val raf = RandomAccessFile(file, "rw").apply { setLength(8004132864L) }
    val c = Part(0x8CA8_0000L, 500L shl 20)
    val e = Part(0xABE8_0000L, 0x1_312D_6000L)

    init { listOfNotNull(Part(0x80000L, 750L shl 20), c, e.takeIf { withE }).forEach { it.put(0, "FATX".toByteArray() + le(7, 4) + le(32, 4)); it.fat(1, -1) } }

    /** A partition with 16 KiB clusters. */
    inner class Part(val offset: Long, size: Long) {
        val w = if (size / 16384 < 65525) 2 else 4
        val data = 0x1000 + (size / 16384 * w + 4095) / 4096 * 4096

        fun put(pos: Long, b: ByteArray) { raf.seek(offset + pos); raf.write(b) }
        fun fat(cluster: Int, next: Int) = put(0x1000L + cluster * w, le(next, w))
        fun cluster(n: Int) = data + (n - 1) * 16384L

        /** Entry [i] of the directory at cluster [dir]; [flag] stands in the name length byte. */
        fun entry(dir: Int, i: Int, name: String, attr: Int, first: Int, size: Int, date: Int = 0, time: Int = 0, flag: Int = name.length) =
            put(cluster(dir) + i * 64, byteArrayOf(flag.toByte(), attr.toByte()) + name.toByteArray().copyOf(42) +
                le(first, 4) + le(size, 4) + le(time, 2) + le(date, 2))
    }

    override fun close() = raf.close()

    private fun le(v: Int, n: Int) = ByteArray(n) { (v shr 8 * it).toByte() }
}
