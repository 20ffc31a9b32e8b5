package com.renrivio.haku_x.overlay

import android.content.Context
import android.graphics.Canvas
import android.util.AtomicFile
import java.io.File
import java.util.Properties
import kotlin.math.hypot

/**
 * Where each control sits. Saved specs hold cx and cy as fractions of the screen's width and
 * height and the radius as a fraction of its height, so one layout fits every screen; [scaled]
 * turns them into pixels of a view.
 */
object ControlLayout {
    private fun file(context: Context) = File(context.filesDir, "layout.properties")

    /** A gamepad's layout: triggers in the top corners, menu buttons top middle, face buttons right. */
    fun defaults() = listOf(
        ControlSpec(ControlId.LEFT_TRIGGER, 0.07f, 0.14f, 0.085f),
        ControlSpec(ControlId.RIGHT_TRIGGER, 0.93f, 0.14f, 0.085f),
        ControlSpec(ControlId.BACK, 0.42f, 0.1f, 0.06f),
        ControlSpec(ControlId.MENU, 0.5f, 0.1f, 0.06f),
        ControlSpec(ControlId.START, 0.58f, 0.1f, 0.06f),
        ControlSpec(ControlId.LEFT_STICK_CLICK, 0.07f, 0.4f, 0.06f),
        ControlSpec(ControlId.LEFT_STICK, 0.15f, 0.7f, 0.17f),
        ControlSpec(ControlId.DPAD, 0.34f, 0.8f, 0.13f),
        ControlSpec(ControlId.RIGHT_STICK, 0.64f, 0.78f, 0.14f),
        ControlSpec(ControlId.RIGHT_STICK_CLICK, 0.58f, 0.5f, 0.06f),
        ControlSpec(ControlId.WHITE, 0.72f, 0.3f, 0.06f),
        ControlSpec(ControlId.BLACK, 0.8f, 0.22f, 0.06f),
        ControlSpec(ControlId.Y, 0.86f, 0.44f, 0.07f),
        ControlSpec(ControlId.X, 0.79f, 0.6f, 0.07f),
        ControlSpec(ControlId.B, 0.93f, 0.6f, 0.07f),
        ControlSpec(ControlId.A, 0.86f, 0.76f, 0.07f),
    )

    /** The saved layout; a control the file lacks or can't give keeps its default. */
    fun load(context: Context): List<ControlSpec> {
        val p = Properties()
        runCatching { file(context).inputStream().use(p::load) }
        return defaults().map { d ->
            runCatching {
                val v = p.getProperty(d.id.name).split(",")
                ControlSpec(d.id, v[0].toFloat(), v[1].toFloat(), v[2].toFloat(), v[3].toBoolean(), v[4].toFloat())
            }.getOrDefault(d)
        }
    }

    fun save(context: Context, specs: List<ControlSpec>) {
        val p = Properties()
        specs.forEach { p.setProperty(it.id.name, "${it.cx},${it.cy},${it.radius},${it.visible},${it.opacity}") }
        // As TouchPrefs: the old file stays until the new one is complete.
        val file = AtomicFile(file(context))
        val stream = file.startWrite()
        try { p.store(stream, null); file.finishWrite(stream) }
        catch (failure: Exception) { file.failWrite(stream); throw failure }
    }

    /** A copy of the saved [s] in pixels of a [w] × [h] view. */
    fun scaled(s: ControlSpec, w: Float, h: Float) = s.copy().apply { cx *= w; cy *= h; radius *= h }

    /** The index of the first of [specs] (in pixels) that a touch at (x,y) reaches, or -1. */
    fun hit(specs: List<ControlSpec>, x: Float, y: Float) =
        specs.indexOfFirst { hypot(x - it.cx, y - it.cy) <= it.radius * StealthPainter.reach(it.id.kind) }

    /** Draws [s] (in pixels) faded to its opacity: the painter's colours are fixed. */
    fun draw(painter: StealthPainter, c: Canvas, s: ControlSpec, pressed: Boolean, kx: Float = 0f, ky: Float = 0f, dpad: Int = 0) {
        val layer = c.saveLayerAlpha(null, (s.opacity * 255).toInt())
        painter.draw(c, s, pressed, kx, ky, dpad)
        c.restoreToCount(layer)
    }
}
