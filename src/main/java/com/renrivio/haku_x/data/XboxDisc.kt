package com.renrivio.haku_x.data

import android.content.Context
import android.net.Uri

class XboxDisc(val titleId: Long, val version: Long) {
    companion object {
        fun <T> open(context: Context, uri: Uri, block: (XboxDisc) -> T): T? = null
    }
}
