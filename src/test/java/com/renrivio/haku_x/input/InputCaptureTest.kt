/*
 * Connects a Robolectric gamepad, opens the game screen, and sends it a trigger key and a stick
 * motion from that device, then checks the state of NativeCore's first pad. gamepad and key build
 * the device and the key events, and other tests reuse them. The test also checks that
 * InputCapture.dispatch does not consume events from an unknown device or of an unbound key, and
 * that those leave the pad unchanged. NativeCore.stop runs after each test.
 */
package com.renrivio.haku_x.input

import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renrivio.haku_x.core.NativeCore
import com.renrivio.haku_x.overlay.ControlId
import com.renrivio.haku_x.overlay.game
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder

/** Connects a gamepad named "Pad [id]". */
fun gamepad(id: Int) {
    // The name and descriptor carry the id so pads can be told apart, and the sources mark the
    // device as both gamepad and joystick.
    val pad = InputDeviceBuilder.newBuilder().setId(id).setName("Pad $id").setDescriptor("pad$id")
        .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build()
    shadowOf(InputCapture.app.getSystemService(InputManager::class.java)).addInputDevice(pad)
}

/**
 * A key event from the given device id, with gamepad source, time zero and no repeat or meta
 * state.
 */
fun key(action: Int, code: Int, device: Int) = KeyEvent(0, 0, action, code, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD)

@RunWith(AndroidJUnit4::class)
class InputCaptureTest {
    @After fun stop() = NativeCore.stop()

    @Test fun gamepadPlaysOnItsPortOnly() {
        gamepad(7)
        // The pad is connected before the game screen opens.
        val game = game()
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2, 7))
        val coords = MotionEvent.PointerCoords().apply {
            setAxisValue(MotionEvent.AXIS_X, 0.8f)
            setAxisValue(MotionEvent.AXIS_Y, -0.5f)
        }
        // One pointer from device 7 with joystick source; only the X and Y axes are set, so no
        // trigger axis moves.
        val stick = MotionEvent.obtain(
            0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(MotionEvent.PointerProperties()), arrayOf(coords),
            0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0,
        )
        game.dispatchGenericMotionEvent(stick)
        // The stick moves; LT, held by its key on a pad without trigger axes, stays pressed.
        val played = NativeCore.Pad(buttons = 1 shl ControlId.LEFT_TRIGGER.ordinal, lx = 0.8f, ly = -0.5f)
        // Pad 7, the only one connected, plays on port 0.
        assertEquals(played, NativeCore.pads[0])
        // A pad on no port, and a key bound to nothing, fall through and change nothing.
        assertFalse(InputCapture.dispatch(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 99)))
        assertFalse(InputCapture.dispatch(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE, 7)))
        assertEquals(played, NativeCore.pads[0])
    }
}
