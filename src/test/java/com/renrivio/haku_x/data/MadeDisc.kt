package com.renrivio.haku_x.data

import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A sparse image holding an XDVDFS volume whose root has "Media" and, as its left child, default.xbe. */
fun madeDisc(file: File, titleId: Int = 0x5553000C, size: Long = 3993370624L): Uri {
    RandomAccessFile(file, "rw").use { image ->
        image.setLength(size)
        fun sector(number: Int, fill: ByteBuffer.() -> Unit) {
            val bytes = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN).apply(fill)
            image.seek(number * 2048L)
            image.write(bytes.array())
        }
        sector(32) { put("MICROSOFT*XBOX*MEDIA".toByteArray()).putInt(34).putInt(2048) }
        sector(34) {
            putShort(5).putShort(0).putInt(0).putInt(0).put(16).put(5).put("Media".toByteArray())
            position(20)
            putShort(0).putShort(0).putInt(35).putInt(4096).put(0).put(11).put("default.xbe".toByteArray())
        }
        // Loaded at 0x10000 with the certificate at 0x10200, so it sits 0x200 into the file.
        sector(35) {
            put("XBEH".toByteArray()).putInt(0x104, 0x10000).putInt(0x118, 0x10200)
            putInt(0x208, titleId).putInt(0x2AC, 10)
        }
    }
    return Uri.fromFile(file)
}
