package com.renrivio.haku_x.ui.theme

import android.content.Context
import com.renrivio.haku_x.data.AppPrefs

object AppTheme {
    /** The app's own dark/light setting, not the OS day/night mode. */
    fun isDark(context: Context) = AppPrefs(context).theme == "dark"
}
