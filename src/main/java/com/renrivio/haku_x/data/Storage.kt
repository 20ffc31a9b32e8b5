package com.renrivio.haku_x.data

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri

object Storage {
    /** Keeps a picked document readable (and writable when asked) after a restart; the app's own files need none. */
    fun persistPermission(context: Context, uri: Uri, write: Boolean) {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
            if (write) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0
        context.contentResolver.takePersistableUriPermission(uri, flags)
    }
}
