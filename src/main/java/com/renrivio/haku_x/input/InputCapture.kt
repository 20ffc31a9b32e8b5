package com.renrivio.haku_x.input

import android.content.Context
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import com.renrivio.haku_x.core.NativeCore
import com.renrivio.haku_x.overlay.ControlId
import com.renrivio.haku_x.overlay.ControlKind
import kotlin.math.abs

/** What a gamepad input can be bound to: a pad button, one D-pad direction ([dpad] is its bit) or a stick. */
class Bindable(val name: String, val label: String, val id: ControlId, val dpad: Int = 0) {
    val stick get() = id.kind == ControlKind.STICK

    fun press(pad: NativeCore.Pad, down: Boolean): NativeCore.Pad {
        val bit = if (dpad != 0) dpad else 1 shl id.ordinal
        fun set(bits: Int) = if (down) bits or bit else bits and bit.inv()
        return if (dpad != 0) pad.copy(dpad = set(pad.dpad)) else pad.copy(buttons = set(pad.buttons))
    }
}

/**
 * Gamepads: which one drives each controller port, their bindings (SharedPreferences "controllers"),
 * the mapping screen's wait for a press, and play at the core while the game runs.
 * A binding is inputs split by spaces: "K96" a key, "A17+" / "A16-" an axis pushed past half way,
 * and for a stick "A0", its horizontal axis (the vertical one is its pair in [PAIRS]).
 */
object InputCapture {
    /** The app, for the saved ports and bindings; set when each process starts. */
    lateinit var app: Context

    /** Set by the mapping screen while it waits for a press: it gets the gamepads' events. */
    @Volatile var waiting: ((InputEvent) -> Unit)? = null

    private val PAIRS = mapOf(
        MotionEvent.AXIS_X to MotionEvent.AXIS_Y, MotionEvent.AXIS_Z to MotionEvent.AXIS_RZ,
        MotionEvent.AXIS_RX to MotionEvent.AXIS_RY, MotionEvent.AXIS_HAT_X to MotionEvent.AXIS_HAT_Y,
    )
    private val AXES = PAIRS.keys + PAIRS.values + listOf(
        MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS,
    )

    // The standard Android gamepad keys and axes, the bindings before any change.
    private val DEFAULTS = mapOf(
        "A" to "K${KeyEvent.KEYCODE_BUTTON_A}", "B" to "K${KeyEvent.KEYCODE_BUTTON_B}",
        "X" to "K${KeyEvent.KEYCODE_BUTTON_X}", "Y" to "K${KeyEvent.KEYCODE_BUTTON_Y}",
        "WHITE" to "K${KeyEvent.KEYCODE_BUTTON_L1}", "BLACK" to "K${KeyEvent.KEYCODE_BUTTON_R1}",
        "LEFT_TRIGGER" to "K${KeyEvent.KEYCODE_BUTTON_L2} A${MotionEvent.AXIS_LTRIGGER}+",
        "RIGHT_TRIGGER" to "K${KeyEvent.KEYCODE_BUTTON_R2} A${MotionEvent.AXIS_RTRIGGER}+",
        "START" to "K${KeyEvent.KEYCODE_BUTTON_START}", "BACK" to "K${KeyEvent.KEYCODE_BUTTON_SELECT}",
        "LEFT_STICK_CLICK" to "K${KeyEvent.KEYCODE_BUTTON_THUMBL}",
        "RIGHT_STICK_CLICK" to "K${KeyEvent.KEYCODE_BUTTON_THUMBR}",
        "DPAD_UP" to "K${KeyEvent.KEYCODE_DPAD_UP} A${MotionEvent.AXIS_HAT_Y}-",
        "DPAD_DOWN" to "K${KeyEvent.KEYCODE_DPAD_DOWN} A${MotionEvent.AXIS_HAT_Y}+",
        "DPAD_LEFT" to "K${KeyEvent.KEYCODE_DPAD_LEFT} A${MotionEvent.AXIS_HAT_X}-",
        "DPAD_RIGHT" to "K${KeyEvent.KEYCODE_DPAD_RIGHT} A${MotionEvent.AXIS_HAT_X}+",
        "LEFT_STICK" to "A${MotionEvent.AXIS_X}", "RIGHT_STICK" to "A${MotionEvent.AXIS_Z}",
    )

    /** The Xbox pad's controls (the overlay's MENU is no pad control), the D-pad as four directions. */
    val bindables = ControlId.entries.filter { it != ControlId.MENU }.flatMap { id ->
        if (id.kind != ControlKind.DPAD) listOf(Bindable(id.name, id.label, id))
        else listOf("UP", "DOWN", "LEFT", "RIGHT").mapIndexed { i, dir -> Bindable("DPAD_$dir", "D-PAD $dir", id, 1 shl i) }
    }

    // MULTI_PROCESS: the game's :native process, which may live on, rereads what the launcher saved last.
    @Suppress("DEPRECATION")
    private fun prefs(context: Context) = context.getSharedPreferences("controllers", Context.MODE_MULTI_PROCESS)

    fun binding(context: Context, port: Int, b: Bindable): List<String> =
        (prefs(context).getString("map${port}_${b.name}", null) ?: DEFAULTS.getValue(b.name)).split(" ")

    /** Saves [input] for [b] on [port]; null for every control returns the port to the defaults. */
    fun bind(context: Context, port: Int, b: Bindable?, input: String?) = prefs(context).edit().apply {
        if (b != null) putString("map${port}_${b.name}", input) else bindables.forEach { remove("map${port}_${it.name}") }
    }.apply()

    private fun number(input: String) = input.drop(1).trimEnd('+', '-').toInt()

    fun describe(input: String, stick: Boolean): String {
        val n = number(input)
        if (input[0] == 'K') return KeyEvent.keyCodeToString(n).removePrefix("KEYCODE_")
        fun axis(a: Int) = MotionEvent.axisToString(a).removePrefix("AXIS_")
        return if (stick) "${axis(n)} / ${axis(PAIRS.getValue(n))}" else axis(n) + input.filter { it in "+-" }
    }

    /** The input that a press in [event] binds, null when it is no press. */
    fun capture(event: InputEvent, stick: Boolean): String? {
        if (event is KeyEvent) return if (!stick && event.action == KeyEvent.ACTION_DOWN) "K${event.keyCode}" else null
        val e = event as? MotionEvent ?: return null
        val axis = AXES.filter { !stick || it in PAIRS.keys + PAIRS.values }.maxBy { abs(e.getAxisValue(it)) }
        val v = e.getAxisValue(axis)
        return when {
            abs(v) < 0.5f -> null
            stick -> "A" + PAIRS.entries.first { axis == it.key || axis == it.value }.key
            else -> "A$axis" + if (v < 0) "-" else "+"
        }
    }

    fun gamepads(): List<InputDevice> = InputDevice.getDeviceIds().toList().mapNotNull(InputDevice::getDevice)
        .filter { it.supportsSource(InputDevice.SOURCE_GAMEPAD) || it.supportsSource(InputDevice.SOURCE_JOYSTICK) }

    /** The gamepad on each port: the user's choice, until one is made the connected gamepads in order. */
    fun ports(context: Context): List<InputDevice?> {
        val pads = gamepads()
        val p = prefs(context)
        if (!p.contains("port0")) return List(4) { pads.getOrNull(it) }
        return List(4) { i -> pads.firstOrNull { it.descriptor == p.getString("port$i", null) } }
    }

    /** Puts [pad] (null: none) on [port], taking it off any other; choices of absent pads stay. */
    fun choose(context: Context, port: Int, pad: InputDevice?) {
        val p = prefs(context)
        val saved = if (p.contains("port0")) List(4) { p.getString("port$it", "") } else ports(context).map { it?.descriptor }
        val chosen = pad?.descriptor.orEmpty()
        p.edit().apply {
            saved.forEachIndexed { i, d -> putString("port$i", if (i == port) chosen else if (d == chosen) "" else d.orEmpty()) }
        }.apply()
    }

    fun dispatch(event: KeyEvent): Boolean {
        if (take(event)) return true
        val port = port(event) ?: return false
        val hits = bindables.filter { "K${event.keyCode}" in binding(app, port, it) }
        if (hits.isEmpty() || event.action == KeyEvent.ACTION_MULTIPLE) return false
        NativeCore.input(port, hits.fold(NativeCore.pads[port]) { pad, b -> b.press(pad, event.action == KeyEvent.ACTION_DOWN) })
        return true
    }

    fun dispatch(event: MotionEvent): Boolean {
        if (take(event)) return true
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK)) return false
        val port = port(event) ?: return false
        var pad = NativeCore.pads[port]
        for (b in bindables) for (input in binding(app, port, b).filter { it[0] == 'A' }) {
            val axis = number(input)
            val v = event.getAxisValue(axis)
            pad = when {
                b.id == ControlId.LEFT_STICK -> pad.copy(lx = v, ly = event.getAxisValue(PAIRS.getValue(axis)))
                b.stick -> pad.copy(rx = v, ry = event.getAxisValue(PAIRS.getValue(axis)))
                // An axis the pad lacks reads 0 and would release a button its key holds.
                event.device?.getMotionRange(axis) == null -> pad
                else -> b.press(pad, if (input.endsWith("-")) v < -0.5f else v > 0.5f)
            }
        }
        NativeCore.input(port, pad)
        return true
    }

    // Only a gamepad's events: the phone's own Back key still leaves the mapping screen.
    private fun take(event: InputEvent): Boolean {
        val handler = waiting ?: return false
        if (!event.isFromSource(InputDevice.SOURCE_GAMEPAD) && !event.isFromSource(InputDevice.SOURCE_JOYSTICK)) return false
        handler(event)
        return true
    }

    /** The port of the event's gamepad while the game runs, else null. */
    private fun port(event: InputEvent): Int? =
        if (NativeCore.disc == null) null else ports(app).indexOfFirst { it?.id == event.deviceId }.takeIf { it >= 0 }
}
