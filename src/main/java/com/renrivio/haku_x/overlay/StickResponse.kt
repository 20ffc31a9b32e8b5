/*
 * Maps a raw stick position through a radial deadzone, an optional precision curve, a sensitivity
 * gain and per-axis inversion, keeping the input direction.
 */
package com.renrivio.haku_x.overlay

import kotlin.math.hypot
import kotlin.math.pow

object StickResponse {
    fun apply(
        x: Float, y: Float, deadzone: Float, sensitivity: Float,
        invertX: Boolean, invertY: Boolean, precision: Boolean,
    ): Pair<Float, Float> {
        if (!x.isFinite() || !y.isFinite()) return 0f to 0f
        val h = hypot(x, y)
        val dz = deadzone.coerceIn(0f, 0.35f)
        if (h <= dz || h == 0f) return 0f to 0f
        // Rescale the magnitude so it starts at zero just outside the deadzone
        var m = (h.coerceAtMost(1f) - dz) / (1f - dz)
        if (precision) m = m.pow(1.35f)
        m = (m * sensitivity.coerceIn(0.25f, 2f)).coerceAtMost(1f)
        return (x / h * m * if (invertX) -1 else 1) to (y / h * m * if (invertY) -1 else 1)
    }
}
