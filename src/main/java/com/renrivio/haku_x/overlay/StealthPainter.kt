/*
 * Paints the overlay's controls onto a Canvas, sharing one Paint and one Path across all shapes.
 * D-pads go to drawDpad, sticks get a disc plus a knob offset by the deflection, and other buttons
 * get a disc, a short label, an ActionIcons icon and sometimes a caption. Because the Paint is
 * shared, each helper sets the style and color it needs instead of trusting what the previous call
 * left.
 */
package com.renrivio.haku_x.overlay

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface

class StealthPainter(resources: Resources) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val icons = ActionIcons(resources)

    private val ink = Color.rgb(235, 241, 235)
    private val green = Color.rgb(160, 229, 102)
    private val font: Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)

    fun draw(c: Canvas, s: ControlSpec, pressed: Boolean, kx: Float = 0f, ky: Float = 0f, dpad: Int = 0) {
        val r = s.radius
        if (s.id.kind == ControlKind.DPAD) return drawDpad(c, s, dpad)
        circle(c, s.cx, s.cy, r, pressed, s.id == ControlId.RIGHT_TRIGGER)
        if (s.id.kind == ControlKind.STICK) {
            // Knob offset by the current stick deflection
            p.style = Paint.Style.FILL
            p.color = Color.argb(185, 218, 233, 216)
            // With kx at 1 and r at 100 the knob centre sits 65 px right of cx, and its 34 px
            // radius reaches 99 px, so full deflection stays inside the outline.
            c.drawCircle(s.cx + kx * r * 0.65f, s.cy + ky * r * 0.65f, r * 0.34f, p)
            return
        }
        val label = when (s.id) {
            ControlId.WHITE -> "WHITE"
            ControlId.BLACK -> "BLACK"
            ControlId.LEFT_TRIGGER -> "LT"
            ControlId.RIGHT_TRIGGER -> "RT"
            ControlId.LEFT_STICK_CLICK -> "L3"
            ControlId.RIGHT_STICK_CLICK -> "R3"
            ControlId.MENU -> "SET"
            else -> s.id.label
        }
        val labelColor = when (s.id) {
            ControlId.A -> green
            ControlId.B -> Color.rgb(240, 121, 105)
            ControlId.X -> Color.rgb(111, 180, 237)
            ControlId.Y -> Color.rgb(232, 210, 92)
            else -> ink
        }
        // Labels over two characters are smaller: at r 100, "WHITE" is 26 px and "LT" is 42 px.
        text(c, label, s.cx, s.cy - r * 0.67f, r * if (label.length > 2) 0.26f else 0.42f, labelColor)
        icons.draw(c, s.id, s.cx, s.cy + r * 0.17f, r * 1.52f)
        val caption = when (s.id) {
            ControlId.A -> "INTERACT"; ControlId.B -> "CROUCH"; ControlId.X -> "AIM"; ControlId.Y -> "JUMP"
            ControlId.RIGHT_TRIGGER -> "FIRE"; ControlId.LEFT_TRIGGER -> "ALT FIRE"; ControlId.RIGHT_STICK_CLICK -> "RESET VIEW"
            ControlId.START -> "INVENTORY"; ControlId.BACK -> "CONTROLS"
            ControlId.WHITE -> "WALL"; ControlId.BLACK -> "GEAR"
            else -> null
        }
        if (caption != null) text(c, caption, s.cx, s.cy + r * 1.31f, r * 0.27f, ink)
    }

    private fun circle(c: Canvas, x: Float, y: Float, r: Float, pressed: Boolean, primary: Boolean = false) {
        p.style = Paint.Style.FILL
        p.color = if (pressed) Color.argb(190, 78, 112, 55) else if (primary) Color.argb(125, 46, 80, 37) else Color.argb(95, 20, 25, 22)
        c.drawCircle(x, y, r, p)
        // Stroke width scales with r but never drops below 2 px, so at r 40 it is 2 rather than
        // 1.8.
        p.style = Paint.Style.STROKE; p.strokeWidth = (r * 0.045f).coerceAtLeast(2f)
        p.color = if (pressed) green else Color.rgb(190, 207, 193)
        c.drawCircle(x, y, r, p)
    }

    private fun text(c: Canvas, value: String, x: Float, y: Float, size: Float, color: Int) {
        p.style = Paint.Style.FILL; p.color = color; p.textAlign = Paint.Align.CENTER
        // Ascent is negative and descent positive, so the baseline shift centres the glyph box on
        // y; the shadow is cleared afterwards so later fills stay unshadowed.
        p.typeface = font; p.textSize = size; p.setShadowLayer(1.5f, 0f, 1f, Color.BLACK)
        // Center the text vertically on y
        c.drawText(value, x, y - (p.ascent() + p.descent()) / 2f, p); p.clearShadowLayer()
    }

    private fun drawDpad(c: Canvas, s: ControlSpec, bits: Int) {
        val r = s.radius
        // (direction bit, dx, dy) for up, down, left, right
        listOf(Triple(1, 0f, -1f), Triple(2, 0f, 1f), Triple(4, -1f, 0f), Triple(8, 1f, 0f)).forEach { (bit, dx, dy) ->
            val x = s.cx + dx * r * 0.63f; val y = s.cy + dy * r * 0.63f; val br = r * 0.34f
            // A pad shows pressed when its bit is set in bits; color and style are reset because
            // circle leaves the Paint stroking.
            circle(c, x, y, br, bits and bit != 0); p.color = ink; p.style = Paint.Style.FILL
            // Arrow triangle pointing along (dx, dy)
            val a = br * 0.42f; path.reset()
            // For up (0, -1) the tip is at (x, y - a) and the base corners at (x + a, y + a) and
            // (x - a, y + a).
            path.moveTo(x + dx * a, y + dy * a); path.lineTo(x - dx * a - dy * a, y - dy * a + dx * a); path.lineTo(x - dx * a + dy * a, y - dy * a - dx * a)
            path.close(); c.drawPath(path, p)
        }
        text(c, "VISION", s.cx, s.cy + r * 1.16f, r * 0.14f, ink)
    }

    companion object { fun reach(kind: ControlKind) = if (kind == ControlKind.DPAD) 1.10f else 1.12f }
}
