package com.renrivio.haku_x.overlay

import android.content.Context
import android.view.View

/** The touch controls over the game surface; [onMenu] opens the in-game menu. */
class TouchOverlay(context: Context, private val onMenu: () -> Unit) : View(context)
