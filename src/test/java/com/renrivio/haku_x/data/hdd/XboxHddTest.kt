/*
 * Checks that XboxHdd.import refuses, with an IOException, two images that are not usable Xbox
 * disks: a 100 MiB sparse file, refused by its size, and a full-size XboxImage built without the
 * E: partition. The import helper opens each file read-only and returns the exception's message.
 */
package com.renrivio.haku_x.data.hdd

import android.os.ParcelFileDescriptor
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.*
import org.junit.Assert.*
import org.junit.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class XboxHddTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun refusesImagesThatAreNoXboxDisk() {
        fun import(f: File) = assertThrows(IOException::class.java) {
            DiskImage(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)).use {
                // The progress callback does nothing.
                XboxHdd.import(it, tmp.newFolder(), object : XboxHdd.Progress { override fun update(d: Long, t: Long, p: String) {} })
            }
        }.message
        val small = tmp.newFile().also { RandomAccessFile(it, "rw").use { r -> r.setLength(100L shl 20) } }
        assertEquals("not an Xbox hard disk image: 100 MiB, an Xbox disk has 7633 MiB", import(small))
        // The image has the full size with X: and C:, so the size check passes and only the
        // missing E: is reported.
        assertTrue(import(tmp.newFile().also { XboxImage(it, false).close() })!!.startsWith("no FATX data partition (E:)"))
    }
}
