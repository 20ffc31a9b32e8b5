package com.renrivio.haku_x.apkvision

import android.content.Context
import android.net.Uri
import com.renrivio.haku_x.data.Logs

/** Exports logs into [tree]; null when the export failed. */
internal fun exportLogs(context: Context, tree: Uri): String? =
    Logs.export(context, tree)
