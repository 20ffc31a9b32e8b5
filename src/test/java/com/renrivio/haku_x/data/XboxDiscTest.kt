/*
 * Opens images built by madeDisc with XboxDisc.open and checks their title id and version, then
 * checks that GameFiles rejects an image whose size or title is wrong, and that a file of plain
 * text is not read as a disc at all.
 */
package com.renrivio.haku_x.data

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renrivio.haku_x.apkvision.GameFiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class XboxDiscTest {
    @get:Rule val dir = TemporaryFolder()

    @Test fun readsMadeImagesAndRefusesTheWrongOnes() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // 1 MiB is enough to hold every sector madeDisc writes, the highest being sector 35 at
        // byte 71,680.
        val small = madeDisc(dir.newFile(), size = 1 shl 20)
        // open passes the parsed disc to the block and returns the block's result, or null when
        // the file holds no disc, as the last check shows.
        assertEquals(0x5553000CL to 10L, XboxDisc.open(context, small) { it.titleId to it.version })
        val other = madeDisc(dir.newFile(), titleId = 0x4D530004)
        assertEquals(0x4D530004L, XboxDisc.open(context, other) { it.titleId })
        // Right title but wrong size, and right size but another title.
        assertFalse(GameFiles(context).usable(small))
        assertFalse(GameFiles(context).usable(other))
        // 128 KiB of 'x' reaches past sector 32, where madeDisc writes its volume header, so the
        // refusal comes from the content, not from a short file.
        val text = dir.newFile().apply { writeBytes(ByteArray(0x20000) { 'x'.code.toByte() }) }
        assertNull(XboxDisc.open(context, Uri.fromFile(text)) { it })
    }
}
