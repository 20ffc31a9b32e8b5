package com.renrivio.haku_x.input

import android.view.KeyEvent
import android.view.MotionEvent

object InputCapture {
    fun dispatch(event: KeyEvent): Boolean = false

    fun dispatch(event: MotionEvent): Boolean = false
}
