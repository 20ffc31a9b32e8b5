// STAND-IN for the native emulator core. The real core is a native engine that is not rebuilt
// here; this object takes the same calls from NativeCoreActivity, records what it was given,
// writes and checks state files for real, and draws nothing.
package com.renrivio.haku_x.core

import android.view.Surface
import java.io.File
import java.util.Properties

object NativeCore {
    /** One controller: pressed buttons (bit = ControlId.ordinal), D-pad bits (1 up, 2 down, 4 left, 8 right), sticks in -1..1. */
    data class Pad(
        val buttons: Int = 0, val dpad: Int = 0,
        val lx: Float = 0f, val ly: Float = 0f, val rx: Float = 0f, val ry: Float = 0f,
    )

    /** The game's settings as NativeCoreActivity hands them over at start. */
    data class Config(
        val renderScale: Int, val aspectRatio: String, val showFps: Boolean,
        val asyncShaders: Boolean, val showHitches: Boolean,
        val driver: String?, val hdd: String,
    )

    @Volatile var disc: String? = null; private set
    @Volatile var config: Config? = null; private set
    /** the state the core booted from, null for a plain boot */
    @Volatile var bootState: String? = null; private set
    @Volatile var relaunch = false; private set
    @Volatile var surface: Surface? = null; private set
    val pads = Array(4) { Pad() }

    /** Boots [disc] (an open descriptor of the image); null when running, else the error text. */
    @Synchronized
    fun start(disc: String, fd: Int, config: Config, state: String?, relaunch: Boolean): String? {
        if (fd < 0) return "Cannot read the game image."
        state?.let { path -> checkFor(disc, path)?.let { return it } }
        this.disc = disc
        this.config = config
        this.relaunch = relaunch
        bootState = state
        pads.fill(Pad())
        state?.let { path -> read(path)?.let { p -> for (i in 0..3) pads[i] = pad(p.getProperty("pad$i")) } }
        return null
    }

    fun surface(surface: Surface?) { this.surface = surface }

    fun input(port: Int, pad: Pad) { if (port in 0..3) pads[port] = pad }

    /** Writes the running disc and the controllers' state to [path]; null when done. */
    @Synchronized
    fun saveState(path: String): String? {
        val running = disc ?: return "The game is not running."
        val p = Properties()
        p.setProperty("format", FORMAT)
        p.setProperty("disc", running)
        pads.forEachIndexed { i, pad ->
            p.setProperty("pad$i", listOf(pad.buttons, pad.dpad, pad.lx, pad.ly, pad.rx, pad.ry).joinToString(","))
        }
        return runCatching { File(path).outputStream().use { p.store(it, null) } }
            .exceptionOrNull()?.let { "Cannot write the state: ${it.message}" }
    }

    /** null when [path] is a state of the running disc, else why it can't be loaded. */
    fun checkState(path: String): String? {
        val running = disc ?: return "The game is not running."
        return checkFor(running, path)
    }

    fun stop() {
        disc = null
        config = null
        bootState = null
        surface = null
        pads.fill(Pad())
    }

    private const val FORMAT = "hakux-state-1"

    private fun read(path: String) = runCatching {
        Properties().apply { File(path).inputStream().use(::load) }
    }.getOrNull()?.takeIf { it.getProperty("format") == FORMAT }

    private fun checkFor(disc: String, path: String): String? {
        val p = read(path) ?: return "This file is not a save state."
        return if (p.getProperty("disc") != disc) "This state belongs to another game disc." else null
    }

    private fun pad(text: String?): Pad {
        val v = text?.split(",") ?: return Pad()
        return runCatching { Pad(v[0].toInt(), v[1].toInt(), v[2].toFloat(), v[3].toFloat(), v[4].toFloat(), v[5].toFloat()) }
            .getOrDefault(Pad())
    }
}
