/*
 * Holds the touch settings and persists them as a properties file in the app's files directory.
 * load clamps deadzone and sensitivity to the ranges StickResponse and SwipeLook use, and returns
 * defaults if the file is missing or unreadable; save clamps again and writes through AtomicFile.
 */
package com.renrivio.haku_x.overlay

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.Properties

data class TouchPrefs(
    val deadzone: Float = 0.08f,
    val sensitivity: Float = 1f,
    val invertX: Boolean = false,
    val invertY: Boolean = false,
    val swipeLook: Boolean = true,
    val floatingMove: Boolean = true,
) {
    companion object {
        fun load(context: Context) = runCatching {
            val p = Properties()
            File(context.filesDir, "touch.properties").inputStream().use(p::load)
            // A missing, unparsable, NaN or infinite value falls back to the default.
            fun number(key: String, fallback: Float) =
                p.getProperty(key)?.toFloatOrNull()?.takeIf(Float::isFinite) ?: fallback
            // toBoolean is true only for "true" ignoring case, so a garbled swipeLook value reads
            // as false, not its default.
            TouchPrefs(
                deadzone = number("deadzone", 0.08f).coerceIn(0f, 0.35f),
                sensitivity = number("sensitivity", 1f).coerceIn(0.25f, 2f),
                invertX = p.getProperty("invertX", "false").toBoolean(),
                invertY = p.getProperty("invertY", "false").toBoolean(),
                swipeLook = p.getProperty("swipeLook", "true").toBoolean(),
                floatingMove = p.getProperty("floatingMove", "true").toBoolean(),
            )
        }.getOrDefault(TouchPrefs())
    }

    fun save(context: Context) {
        val p = Properties().apply {
            setProperty("deadzone", deadzone.coerceIn(0f, 0.35f).toString())
            setProperty("sensitivity", sensitivity.coerceIn(0.25f, 2f).toString())
            setProperty("invertX", invertX.toString())
            setProperty("invertY", invertY.toString())
            setProperty("swipeLook", swipeLook.toString())
            setProperty("floatingMove", floatingMove.toString())
        }
        val file = AtomicFile(File(context.filesDir, "touch.properties"))
        val stream = file.startWrite()
        // On failure the partial write is discarded, the previous file stays, and the exception
        // still reaches the caller.
        try { p.store(stream, null); file.finishWrite(stream) }
        catch (failure: Exception) { file.failWrite(stream); throw failure }
    }
}
