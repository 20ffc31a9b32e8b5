package com.renrivio.haku_x.data.hdd

import android.os.ParcelFileDescriptor
import java.io.Closeable
import java.io.EOFException
import java.io.FileInputStream
import java.nio.ByteBuffer

/** The picked hard-disk image, read at any offset without a stream's position (an image is GBs). */
class DiskImage(private val fd: ParcelFileDescriptor) : Closeable {
    val size = fd.statSize
    // the stream does not own fd: closing fd is enough
    private val channel = FileInputStream(fd.fileDescriptor).channel

    /** Fills all of [buffer] from [offset]; a read past the end throws. */
    fun read(offset: Long, buffer: ByteArray) {
        val b = ByteBuffer.wrap(buffer)
        while (b.hasRemaining())
            if (channel.read(b, offset + b.position()) < 0) throw EOFException("image ends before ${offset + b.position()}")
    }

    override fun close() = fd.close()
}
