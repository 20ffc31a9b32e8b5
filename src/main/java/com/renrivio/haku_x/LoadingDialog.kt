package com.renrivio.haku_x

import android.app.AlertDialog
import android.content.Context
import java.io.File

/** The "Loading state" dialog shown while the core restarts into [state]. */
class LoadingDialog(context: Context, state: String) {
    private val dialog = AlertDialog.Builder(context)
        .setView(BusyView(context, context.getString(R.string.state_loading, File(state).nameWithoutExtension)).view)
        .setCancelable(false)
        .create()

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
