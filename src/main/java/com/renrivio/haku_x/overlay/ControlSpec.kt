package com.renrivio.haku_x.overlay

/** One control's place, size and how much you see of it (0..1) */
class ControlSpec(
    val id: ControlId,
    var cx: Float, var cy: Float,
    var radius: Float,
    var visible: Boolean = true,
    var opacity: Float = 0.62f,
) {
    /**
     * A separate instance, so moving or fading the copy leaves this spec unchanged.
     */
    fun copy() = ControlSpec(id, cx, cy, radius, visible, opacity)
}
