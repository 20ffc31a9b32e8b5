/*
 * Draws one overlay control's icon by cutting a tile from a single atlas bitmap, decoded once when
 * the object is built. draw maps the control to a tile number, turns that into a column and row of
 * a four-column grid, and scales that tile into a square centred on the given point, reusing the
 * same two rectangles on every call.
 */
package com.renrivio.haku_x.overlay

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.renrivio.haku_x.R

/**
 * Draws a control's icon from one bitmap cut into tiles.
 */
class ActionIcons(resources: Resources) {

    private val atlas: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.splinter_action_icons)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val src = Rect()
    private val dst = RectF()

    /**
     * Tile edges in atlas pixels: column c spans cx[c] to cx[c+1], so five edges bound four
     * columns, and cy bounds the rows the same way.
     */
    private val cx = intArrayOf(0, 330, 640, 945, 1254)
    private val cy = intArrayOf(0, 325, 635, 940, 1254)

    /** `size` is the diameter the icon is drawn within, centred on (x,y) */
    fun draw(c: Canvas, id: ControlId, x: Float, y: Float, size: Float) {
        // Any control without a tile returns before drawing anything.
        val tile = when (id) {
            ControlId.A -> 0; ControlId.B -> 1; ControlId.X -> 2; ControlId.Y -> 3
            ControlId.RIGHT_TRIGGER -> 4; ControlId.LEFT_TRIGGER -> 5
            ControlId.WHITE -> 6; ControlId.BLACK -> 7; ControlId.START -> 8
            ControlId.BACK -> 9; ControlId.MENU -> 10
            ControlId.RIGHT_STICK_CLICK -> 11; ControlId.LEFT_STICK_CLICK -> 12
            else -> return
        }
        // WHITE is tile 6, so column 2 and row 1, giving the source rectangle (640,325)-(945,635).
        val col = tile % 4
        val row = tile / 4
        src.set(cx[col], cy[row], cx[col + 1], cy[row + 1])
        dst.set(x - size / 2f, y - size / 2f, x + size / 2f, y + size / 2f)
        c.drawBitmap(atlas, src, dst, paint)
    }
}
