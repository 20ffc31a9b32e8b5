package com.renrivio.haku_x.data.hdd

import java.io.File
import java.io.IOException

/**
 * Importing an Xbox hard-disk image. The partitions sit at fixed offsets
 * after a 512 KiB head: X:, Y: and Z:, the C: partition, and the big data
 * partition E:.
 */
object XboxHdd {

    /** offset and size of every partition on an Xbox hard disk */
    private class Part(val index: Int, val offset: Long, val size: Long, val drive: String)

    /**
     * Each offset is the one before plus its size, e.g. Y: at 0x80000 + 750 MiB (0x2EE0_0000) =
     * 0x2EE8_0000. index is the number used in folder names, not the list position.
     */
    private val PARTS = listOf(
        Part(0, 0L, 0x80000L, ""),                     // head, not read as FATX
        Part(3, 0x80000L, 1024L * 1024 * 750, "X"),      // 750 MiB
        Part(4, 0x2EE8_0000L, 1024L * 1024 * 750, "Y"),
        Part(5, 0x5DC8_0000L, 1024L * 1024 * 750, "Z"),
        Part(2, 0x8CA8_0000L, 1024L * 1024 * 500, "C"),  // 500 MiB
        Part(1, 0xABE8_0000L, 0x1_312D_6000L, "E"),      // the rest
    )

    /** phone-side folder for one XBOX partition */
    fun folder(root: File, part: Int) = File(root, "Partition$part")

    /** raw copy of the first 512 KiB of a partition */
    fun rawHead(root: File, part: Int) = File(root, "raw-partition$part.bin")

    class Result(val files: Int, val bytes: Long, val skipped: List<String>)

    interface Progress { fun update(done: Long, total: Long, path: String) }

    /**
     * Copies every readable FATX partition out of the image.
     */
    fun import(image: DiskImage, root: File, progress: Progress): Result {
        // E: ends at 0xABE8_0000 + 0x1_312D_6000 = 8004132864 bytes, so a smaller image cannot
        // hold every partition; 8004132864 shr 20 gives the 7633 in the message.
        if (image.size < 8004132864L)
            throw IOException(
                "not an Xbox hard disk image: ${image.size shr 20} MiB, an Xbox disk has 7633 MiB")

        val readers = HashMap<Int, Fatx.Reader>()
        for (p in PARTS) {
            if (p.index == 0) continue
            // Reader offsets are relative to the partition start. A partition whose reader cannot
            // be built is left out of measuring and copying.
            val r = runCatching { Fatx.Reader({ o, b -> image.read(p.offset + o, b) }, p.size) }
                .getOrNull() ?: continue
            readers[p.index] = r
        }
        // without the data partition there is nothing to copy, and we may
        // be looking at the wrong kind of file
        if (!readers.containsKey(1))
            throw IOException("no FATX data partition (E:) in this image: not an Xbox hard disk, or a locked one")

        // measure everything before copying anything, so the bar is honest
        fun sizeOf(r: Fatx.Reader, first: Long?): Long =
            r.list(first).sumOf { e -> if (e.isDirectory) sizeOf(r, e.firstCluster) else e.size }
        val total = readers.values.sumOf { sizeOf(it, null) }
        var done = 0L
        var files = 0
        val skipped = mutableListOf<String>()

        // 512 KiB, the same length as the head, so every raw head file is exactly this size.
        val buf = ByteArray(0x80000)
        // a re-import starts clean: a stale file from last time must not
        // survive next to the fresh ones
        for (p in PARTS) {
            if (p.index == 0) continue
            val d = folder(root, p.index); d.deleteRecursively(); d.mkdirs()
            rawHead(root, p.index).delete()
        }

        // the first 512 KiB of the disk
        run {
            image.read(0L, buf)
            rawHead(root, 0).writeBytes(buf)
        }

        fun copy(r: Fatx.Reader, p: Part, first: Long?, dir: File, path: String) {
            for (e in r.list(first)) {
                // A name of "..", or one with a slash, would put the file outside dir or in a
                // subfolder, so such entries go to skipped instead.
                if (e.name.isEmpty() || e.name == "." || e.name == ".." ||
                    "/" in e.name || "\u0000" in e.name) {
                    skipped += "${p.drive}:$path\\${e.name}"; continue
                }
                val dst = File(dir, e.name)
                if (e.isDirectory) { dst.mkdirs(); copy(r, p, e.firstCluster, dst, "$path\\${e.name}") }
                else {
                    progress.update(done, total, "${p.drive}:$path\\${e.name}")
                    dst.outputStream().buffered(65536).use { out ->
                        r.readFile(e) { b, n -> out.write(b, 0, n); done += n }
                    }
                    files++
                }
                // the Xbox's date, set after the file is written
                if (e.written > 0) dst.setLastModified(e.written)
            }
        }

        for (p in PARTS) {
            val r = readers[p.index] ?: continue
            // X:, Y: and Z: also keep their first 512 KiB raw
            if (p.index >= 3) {
                // Only X:, Y: and Z: get a new raw file. C: and E: lose theirs in the clearing
                // above.
                image.read(p.offset, buf)
                rawHead(root, p.index).writeBytes(buf)
            }
            copy(r, p, null, folder(root, p.index), "")
        }
        // Reports full even when every file was empty and no chunk was counted.
        progress.update(total, total, "")

        return Result(files, total, skipped)
    }
}
