package com.renrivio.haku_x.data

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/** The title id and version from the certificate of an Xbox disc image's default.xbe. */
class XboxDisc(val titleId: Long, val version: Long) {
    companion object {
        /** Runs [block] on the disc at [uri]; null when the file is not an Xbox disc image. */
        fun <T> open(context: Context, uri: Uri, block: (XboxDisc) -> T): T? =
            context.contentResolver.openFileDescriptor(uri, "r")?.let { fd ->
                ParcelFileDescriptor.AutoCloseInputStream(fd).channel.use(::read)
            }?.let(block)

        // Positional reads: a 4 GB image is never streamed just to reach a few sectors.
        private fun FileChannel.at(position: Long, size: Int): ByteBuffer? {
            val buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
            while (buffer.hasRemaining()) if (read(buffer, position + buffer.position()) < 0) return null
            return buffer
        }

        private fun ByteBuffer.u32(index: Int) = getInt(index).toLong() and 0xFFFFFFFFL

        private fun ByteBuffer.text(index: Int, size: Int) = String(array(), index, size, Charsets.ISO_8859_1)

        private fun read(channel: FileChannel): XboxDisc? {
            val volume = channel.at(0x10000, 28) ?: return null
            if (volume.text(0, 20) != "MICROSOFT*XBOX*MEDIA") return null
            val dir = channel.at(volume.u32(20) * 2048, volume.u32(24).toInt()) ?: return null
            var entry = 0
            // The entries form a binary tree ordered by upper-cased name; the count stops a tree
            // that loops.
            repeat(dir.capacity() / 14) {
                val order = "DEFAULT.XBE".compareTo(dir.text(entry + 14, dir.get(entry + 13).toInt() and 0xFF).uppercase())
                if (order == 0) return xbe(channel, dir.u32(entry + 4) * 2048)
                // Subtree offsets are u16 counts of 4-byte units; 0 means no subtree.
                entry = 4 * (dir.getShort(if (order < 0) entry else entry + 2).toInt() and 0xFFFF)
                if (entry == 0) return null
            }
            return null
        }

        private fun xbe(channel: FileChannel, start: Long): XboxDisc? {
            val header = channel.at(start, 0x11C) ?: return null
            if (header.text(0, 4) != "XBEH") return null
            // The certificate address is a load address; the base address maps it back into the file.
            val certificate = channel.at(start + header.u32(0x118) - header.u32(0x104), 0xB0) ?: return null
            return XboxDisc(certificate.u32(0x08), certificate.u32(0xAC))
        }
    }
}
