/*
 * Builds a disk image with files on partitions E and C, imports it through the Saves screen's
 * picker, and checks each file's bytes, timestamp and folder in the app's hard-disk folder.
 * Partition E lands in Partition1 and C in Partition2. Partition 3, left unfilled, is copied raw.
 */
package com.renrivio.haku_x.ui.hdd

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renrivio.haku_x.LauncherActivity
import com.renrivio.haku_x.NativeCoreActivity
import com.renrivio.haku_x.data.hdd.XboxImage
import java.io.File
import java.util.GregorianCalendar
import org.junit.Assert.*
import org.junit.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HddScreenTest {
    @get:Rule val rule = createAndroidComposeRule<LauncherActivity>()
    @get:Rule val tmp = TemporaryFolder()

    @Test fun savesImportsAnXboxDisk() {
        val image = tmp.newFile()
        // E:\UDATA\save.bin in clusters 3 and 7, beside a deleted entry and ".."
        val save = ByteArray(16484) { (it % 251).toByte() }
        XboxImage(image).use { disk ->
            with(disk.e) {
                entry(1, 0, "UDATA", 0x10, 2, 0)
                entry(1, 1, "gone", 0, 4, 4, flag = 0xE5)
                entry(1, 2, "..", 0, 4, 5)
                // UDATA's chain is cluster 2 alone, while the save's chain jumps from 3 to 7, so
                // the import must follow the FAT rather than read clusters in order; -1 ends each
                // chain.
                fat(2, -1); fat(3, 7); fat(7, -1)
                entry(2, 0, "save.bin", 0, 3, save.size, date = 0x6B1, time = 0x73CA) // 2003-05-17 14:30:20
                put(cluster(3), save.copyOf(16384)); put(cluster(7), save.copyOfRange(16384, save.size))
            }
            with(disk.c) { entry(1, 0, "xboxdash.xbe", 0, 2, 3); fat(2, -1); put(cluster(2), "abc".toByteArray()) }
        }
        rule.onNodeWithText("Saves").performClick()
        rule.onNodeWithText("Import hard-disk image…").performClick()
        val a = shadowOf(rule.activity)
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The deleted entry is not counted among the 2 files, while ".." is reported as skipped.
        // The import may take up to 60 s.
        rule.waitUntil(60_000) { rule.onAllNodesWithText("Imported 2 files, 16492 bytes.\nSkipped: E:\\..").fetchSemanticsNodes().isNotEmpty() }

        val root = NativeCoreActivity.hddFolder(rule.activity)
        val copied = File(root, "Partition1/UDATA/save.bin")
        assertArrayEquals(save, copied.readBytes())
        // GregorianCalendar months are 0-based, so 4 is May, and the time is read in the default
        // time zone.
        assertEquals(GregorianCalendar(2003, 4, 17, 14, 30, 20).timeInMillis, copied.lastModified())
        assertEquals("abc", File(root, "Partition2/xboxdash.xbe").readText())
        assertEquals("FATX", File(root, "raw-partition3.bin").readText().take(4))
    }
}
