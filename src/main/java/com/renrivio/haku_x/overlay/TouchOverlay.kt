package com.renrivio.haku_x.overlay

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import com.renrivio.haku_x.core.NativeCore

/**
 * The touch controls over the game surface; [onMenu] opens the in-game menu. The touch settings
 * and the layout are read once, when the game starts. Everything touched is controller port 1.
 */
class TouchOverlay(context: Context, private val onMenu: () -> Unit) : View(context) {
    private val prefs = TouchPrefs.load(context)
    private val layout = ControlLayout.load(context)
    private val painter = StealthPainter(resources)
    private val floating = FloatingStick()
    private val swipe = SwipeLook()
    /** the visible controls in this view's pixels */
    var specs: List<ControlSpec> = emptyList()
        private set
    /** pointer id to the control it pressed */
    private val held = HashMap<Int, ControlSpec>()
    private var pad = NativeCore.Pad()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        specs = layout.filter { it.visible }.map { ControlLayout.scaled(it, w.toFloat(), h.toFloat()) }
    }

    override fun onDraw(canvas: Canvas) {
        for (s in specs) {
            val (kx, ky) = when (s.id) {
                ControlId.LEFT_STICK -> pad.lx to pad.ly
                ControlId.RIGHT_STICK -> pad.rx to pad.ry
                else -> 0f to 0f
            }
            ControlLayout.draw(painter, canvas, s, s in held.values, kx, ky, pad.dpad)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val before = pad
        val i = e.actionIndex
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> press(e.getPointerId(i), e.getX(i), e.getY(i), e.eventTime)
            MotionEvent.ACTION_MOVE -> for (n in 0 until e.pointerCount) drag(e.getPointerId(n), e.getX(n), e.getY(n), e.eventTime)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> release(e.getPointerId(i))
            MotionEvent.ACTION_CANCEL -> for (n in 0 until e.pointerCount) release(e.getPointerId(n))
        }
        // MENU is the overlay's own control, no pad button.
        pad = pad.copy(buttons = held.values.filter { it.id.kind == ControlKind.BUTTON && it.id != ControlId.MENU }
            .fold(0) { b, s -> b or (1 shl s.id.ordinal) })
        if (pad != before) NativeCore.input(0, pad)
        invalidate()
        return true
    }

    /** Controls come first; empty space is the floating stick on the left, swipe look on the right. */
    private fun press(id: Int, x: Float, y: Float, millis: Long) {
        val s = specs.getOrNull(ControlLayout.hit(specs, x, y))
        if (s != null) {
            held[id] = s
            if (s.id == ControlId.MENU) onMenu()
            drag(id, x, y, millis)
        } else if (FloatingStick.inMovementArea(x, y, width.toFloat(), height.toFloat())) {
            if (prefs.floatingMove) floating.begin(id, x, y)
        } else if (prefs.swipeLook) swipe.begin(id, x, y, millis)
    }

    private fun drag(id: Int, x: Float, y: Float, millis: Long) {
        val s = held[id]
        when {
            s?.id == ControlId.DPAD -> {
                // The middle third lights nothing; off it, each axis lights its direction, so diagonals light two.
                val dx = x - s.cx; val dy = y - s.cy; val dead = s.radius / 3
                pad = pad.copy(dpad = (if (dy < -dead) 1 else 0) or (if (dy > dead) 2 else 0) or
                    (if (dx < -dead) 4 else 0) or (if (dx > dead) 8 else 0))
            }
            s?.id?.kind == ControlKind.STICK -> stick(s.id == ControlId.RIGHT_STICK, (x - s.cx) / s.radius, (y - s.cy) / s.radius)
            floating.pointer == id -> {
                val r = layout.first { it.id == ControlId.LEFT_STICK }.radius * height
                floating.move(id, x, y, r)?.let { (ax, ay) -> stick(false, ax, ay) }
            }
            swipe.pointer == id -> swipe.move(id, x, y, millis, height.toFloat(), prefs.sensitivity, prefs.invertX, prefs.invertY)
                ?.let { (ax, ay) -> pad = pad.copy(rx = ax, ry = ay) }
        }
    }

    /** The camera sensitivity and inversions apply to the right stick, which looks; the deadzone to both. */
    private fun stick(right: Boolean, x: Float, y: Float) {
        val sensitivity = if (right) prefs.sensitivity else 1f
        val (ax, ay) = StickResponse.apply(x, y, prefs.deadzone, sensitivity, right && prefs.invertX, right && prefs.invertY, false)
        pad = if (right) pad.copy(rx = ax, ry = ay) else pad.copy(lx = ax, ly = ay)
    }

    private fun release(id: Int) {
        when (held.remove(id)?.id) {
            ControlId.DPAD -> pad = pad.copy(dpad = 0)
            ControlId.LEFT_STICK -> pad = pad.copy(lx = 0f, ly = 0f)
            ControlId.RIGHT_STICK -> pad = pad.copy(rx = 0f, ry = 0f)
            null -> if (floating.pointer == id) {
                floating.reset(); pad = pad.copy(lx = 0f, ly = 0f)
            } else if (swipe.end(id)) pad = pad.copy(rx = 0f, ry = 0f)
            else -> Unit
        }
    }
}
