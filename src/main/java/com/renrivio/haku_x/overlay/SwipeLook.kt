/*
 * Tracks one pointer at a time and turns each move into a look direction whose length grows with
 * swipe speed. begin claims the pointer only when none is held, move answers only for it, and end
 * or reset release it.
 */
package com.renrivio.haku_x.overlay

import kotlin.math.hypot

class SwipeLook {
    private var x = 0f
    private var y = 0f
    private var time = 0L
    var pointer = -1
        private set

    fun begin(id: Int, x: Float, y: Float, millis: Long): Boolean {
        if (pointer != -1) return false
        pointer = id
        this.x = x
        this.y = y
        time = millis
        return true
    }

    fun move(id: Int, x: Float, y: Float, millis: Long, screenHeight: Float, sensitivity: Float, invertX: Boolean, invertY: Boolean): Pair<Float, Float>? {
        if (id != pointer || pointer == -1) return null
        val dx = x - this.x
        val dy = y - this.y
        // Clamping the gap to 4–80 ms avoids division by zero on repeated timestamps; the
        // reference point advances even if the sample is then rejected.
        val dt = (millis - time).coerceIn(4L, 80L)
        this.x = x
        this.y = y
        time = millis
        if (!dx.isFinite() || !dy.isFinite() || screenHeight <= 0f || !screenHeight.isFinite()) return 0f to 0f
        // Velocity in screen heights per second
        val vx = dx / screenHeight * 1000f / dt
        val vy = dy / screenHeight * 1000f / dt
        val speed = hypot(vx, vy)
        if (speed < 0.001f) return 0f to 0f
        val scale = if (sensitivity.isFinite()) sensitivity.coerceIn(0.25f, 2f) else 1f
        // Output runs from 0.3 to 1.0: a 5 px move in 16 ms on a 1000 px screen gives speed 0.3125
        // and output about 0.45.
        val output = (0.3f + (speed * 0.7f * scale).coerceAtMost(1f) * 0.7f)
        return (vx / speed * output * if (invertX) -1 else 1) to (vy / speed * output * if (invertY) -1 else 1)
    }

    fun end(id: Int): Boolean {
        if (pointer == id && pointer != -1) {
            reset()
            return true
        }
        return false
    }

    fun reset() {
        pointer = -1
        x = 0f
        y = 0f
        time = 0L
    }
}
