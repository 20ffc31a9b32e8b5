/*
 * Tests the touch controls drawn over the game screen. game() builds NativeCoreActivity with a
 * small file as its disc and idles the main looper; touch builds one MotionEvent with several
 * pointers and hands it to the controls view, and at places a pointer at a fraction of that view's
 * size. Each test saves TouchPrefs before calling game() and checks NativeCore's first pad after
 * the gesture: a button held while a floating left stick drags, empty space dead when floating
 * movement is off, and a right-half swipe turning the camera with Y inverted.
 */
package com.renrivio.haku_x.overlay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.MotionEvent.*
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renrivio.haku_x.NativeCoreActivity
import com.renrivio.haku_x.core.NativeCore
import com.renrivio.haku_x.screenshot
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The game screen on a small disc file, laid out. */
fun game(): NativeCoreActivity {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // The file only has to exist with some bytes; it is not a disc image.
    val disc = File(context.filesDir, "disc.iso").apply { writeText("disc") }
    val intent = Intent(context, NativeCoreActivity::class.java).putExtra("dvdUri", Uri.fromFile(disc).toString())
    // setup takes the activity through create, start and resume; idling the looper then runs the
    // work that was posted.
    return Robolectric.buildActivity(NativeCoreActivity::class.java, intent).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }
}

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class TouchOverlayTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** One event whose pointers are (id, x, y) triples; the action is the last pointer's. */
    private fun NativeCoreActivity.touch(action: Int, t: Long, vararg p: Triple<Int, Float, Float>) {
        val props = p.map { MotionEvent.PointerProperties().apply { id = it.first } }.toTypedArray()
        val coords = p.map { MotionEvent.PointerCoords().apply { x = it.second; y = it.third } }.toTypedArray()
        // Pointer actions carry the index of their pointer in the bits from
        // ACTION_POINTER_INDEX_SHIFT up, so the acting pointer has to be listed last: with two
        // pointers, ACTION_POINTER_DOWN carries index 1, while ACTION_MOVE keeps index 0.
        val index = if (action == ACTION_MOVE) 0 else (p.size - 1) shl ACTION_POINTER_INDEX_SHIFT
        // Event time t, the given pointers, no meta state or buttons, precision 1, and device,
        // edge flags, source and flags all 0.
        val e = obtain(0, t, action or index, p.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        controls.dispatchTouchEvent(e)
        // The event goes back to the pool once the view has handled it.
        e.recycle()
    }

    /**
     * On a view 1000 px wide, fx = 0.3 puts the pointer at x = 300.
     */
    private fun NativeCoreActivity.at(id: Int, fx: Float, fy: Float) = Triple(id, controls.width * fx, controls.height * fy)

    private val pad get() = NativeCore.pads[0]

    @Test fun aPressesWhileTheLeftStickFloats() {
        // The camera sensitivity leaves the movement stick alone.
        TouchPrefs(sensitivity = 0.25f).save(context)
        val game = game()
        // The touch uses the centre of A's spec, so it lands on the button whatever the layout is.
        val a = game.controls.specs.first { it.id == ControlId.A }
        val onA = Triple(5, a.cx, a.cy)
        game.touch(ACTION_DOWN, 0, onA)
        assertEquals(1 shl ControlId.A.ordinal, pad.buttons)
        // A second finger on empty left-half space drags up and right while A stays held.
        game.touch(ACTION_POINTER_DOWN, 10, onA, game.at(2, 0.3f, 0.4f))
        // From (0.3, 0.4) to (0.36, 0.3) of the view drags right and up, which must raise lx and
        // lower ly.
        game.touch(ACTION_MOVE, 20, onA, game.at(2, 0.36f, 0.3f))
        assertTrue("$pad", pad.lx > 0.2f && pad.ly < -0.2f && pad.buttons == 1 shl ControlId.A.ordinal)
        screenshot(game, "game_overlay")
        // onA is listed last, so this lifts the A finger: A is released while the stick finger
        // stays down and lx keeps its value.
        game.touch(ACTION_POINTER_UP, 30, game.at(2, 0.36f, 0.3f), onA)
        assertTrue("$pad", pad.lx > 0.2f && pad.buttons == 0)
        // The last finger leaves, so the stick returns to rest and the pad is back at its default.
        game.touch(ACTION_UP, 40, game.at(2, 0.36f, 0.3f))
        assertEquals(NativeCore.Pad(), pad)
        // MENU opens the menu and is no pad button.
        val menu = game.controls.specs.first { it.id == ControlId.MENU }
        game.touch(ACTION_DOWN, 50, Triple(3, menu.cx, menu.cy))
        assertEquals(NativeCore.Pad(), pad)
    }

    @Test fun floatingMoveOffLeavesEmptySpaceDead() {
        TouchPrefs(floatingMove = false).save(context)
        val game = game()
        // The same drag as in the first test, which with floating movement off must move no stick.
        game.touch(ACTION_DOWN, 0, game.at(0, 0.3f, 0.4f))
        game.touch(ACTION_MOVE, 20, game.at(0, 0.36f, 0.3f))
        assertEquals(NativeCore.Pad(), pad)
    }

    @Test fun swipeTurnsTheRightStickWithInvertedY() {
        TouchPrefs(invertY = true).save(context)
        val game = game()
        // Starts at 0.6 of the width, on the right half, and drags right and down; with Y
        // inverted, down turns into negative ry while the left stick stays at zero.
        game.touch(ACTION_DOWN, 0, game.at(0, 0.6f, 0.3f))
        game.touch(ACTION_MOVE, 16, game.at(0, 0.65f, 0.4f))
        assertTrue("$pad", pad.rx > 0.1f && pad.ry < -0.1f && pad.lx == 0f)
        game.touch(ACTION_UP, 32, game.at(0, 0.65f, 0.4f))
        assertEquals(NativeCore.Pad(), pad)
    }
}
