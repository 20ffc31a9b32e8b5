package com.renrivio.haku_x.data

import android.app.Application
import android.content.Context
import android.net.Uri

object Logs {
    fun startApp(app: Application) {
    }

    fun export(context: Context, tree: Uri): String? = null
}
