package com.renrivio.haku_x.data

import android.content.Context
import android.content.Intent
import android.net.Uri

object Storage {
    /** Keeps a picked document readable (and writable when asked) after a restart. */
    fun persistPermission(context: Context, uri: Uri, write: Boolean) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
            if (write) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0
        context.contentResolver.takePersistableUriPermission(uri, flags)
    }
}
