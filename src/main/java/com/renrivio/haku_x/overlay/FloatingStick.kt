package com.renrivio.haku_x.overlay

import kotlin.math.hypot

/**
 * The floating movement stick's state machine, decoupled from touch events.
 * Wherever the thumb first lands in the left half it becomes the centre, and
 * dragging past the outer circle holds maximum deflection on that bearing.
 */
class FloatingStick {

    var originX: Float = 0f
        private set
    var originY: Float = 0f
        private set

    /** the pointer id currently driving the stick, or -1 if it is idle */
    var pointer: Int = -1
        private set

    /**
     * A finger landed. Latches the stick to (x,y) as its origin if it is
     * not already in use. Returns true if the pointer is now the stick.
     */
    fun begin(id: Int, x: Float, y: Float): Boolean {
        // One finger owns the stick. Later fingers are refused until reset.
        if (pointer != -1) return false
        // refuse NaN / Infinite origins outright — they would poison every
        // subsequent bearing calculation with NaN
        if (id < 0 || x.isNaN() || y.isNaN() || x.isInfinite() || y.isInfinite()) return false
        // -1 marks the idle state, so negative ids were refused above.
        pointer = id
        originX = x
        originY = y
        return true
    }

    /**
     * The owning finger moved. Returns the clamped (ax, ay) in -1..1, or
     * null if this pointer is not the stick. The vector is a unit direction
     * times magnitude: past the outer radius the bearing holds but the
     * magnitude caps at 1.
     */
    fun move(id: Int, x: Float, y: Float, radius: Float): Pair<Float, Float>? {
        // The first test keeps an id of -1 from matching an idle stick.
        if (pointer == -1 || pointer != id) return null
        // non-finite inputs or an invalid radius can never produce a sane
        // axis; report zero motion rather than NaN, infinite, or negative
        // deflection and leave the stick state untouched
        if (x.isNaN() || y.isNaN() || x.isInfinite() || y.isInfinite()
            || radius.isNaN() || radius.isInfinite() || radius <= 0f) {
            // Zero, not null: the pointer still owns the stick.
            return 0f to 0f
        }
        // With radius 100, a drag of (300, 400) gives (3, 4) of length 5, so the result is (0.6,
        // 0.8). A drag of (30, 0) stays (0.3, 0).
        var dx = (x - originX) / radius
        var dy = (y - originY) / radius
        val len = hypot(dx, dy).coerceAtLeast(1f) // >=1 keeps the direction
        dx /= len
        dy /= len
        return dx to dy
    }

    /**
     * begin accepts no finger until this runs.
     */
    fun reset() {
        pointer = -1
        originX = 0f
        originY = 0f
    }

    /**
     * An x of exactly half the width falls outside the area, while a y equal to height still
     * counts.
     */
    companion object {
        /** is (x,y) inside the active touch zone? The left half of the screen */
        fun inMovementArea(x: Float, y: Float, width: Float, height: Float): Boolean =
            x >= 0f && x < 0.5f * width && y >= 0f && y <= height
    }
}
