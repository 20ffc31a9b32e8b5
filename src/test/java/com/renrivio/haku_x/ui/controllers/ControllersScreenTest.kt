/*
 * Drives the launcher from the home screen into the Controllers screen, moves gamepad 7 from port
 * 1 to port 2, and maps its C button to the A control. It then checks that a key event from that
 * pad reaches NativeCore.pads at index 1. NativeCore is a process-wide object, so stop() runs
 * after each test.
 */
package com.renrivio.haku_x.ui.controllers

import android.view.KeyEvent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renrivio.haku_x.LauncherActivity
import com.renrivio.haku_x.core.NativeCore
import com.renrivio.haku_x.input.gamepad
import com.renrivio.haku_x.input.key
import com.renrivio.haku_x.overlay.ControlId
import com.renrivio.haku_x.overlay.game
import com.renrivio.haku_x.screenshot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class ControllersScreenTest {
    @get:Rule val rule = createAndroidComposeRule<LauncherActivity>()

    /**
     * Clears the disc, config, surface and all four pads in NativeCore, so a pressed state left by
     * this test cannot leak into the next one.
     */
    @After fun stop() = NativeCore.stop()

    @Test fun mappedKeyPressesTheControlOnTheChosenPort() {
        gamepad(7)
        rule.onAllNodes(hasClickAction())[0].performClick() // the home screen's settings button
        rule.onNodeWithText("Controllers").performScrollTo().performClick()
        // Until a choice, the gamepad is on port 1; it is moved to port 2.
        rule.onAllNodesWithText("Pad 7")[0].assertIsSelected()
        // Index 1 is the row for port 2, and clicking it must also deselect the port 1 row, as the
        // next line checks.
        rule.onAllNodesWithText("Pad 7")[1].performClick().assertIsSelected()
        rule.onAllNodesWithText("Pad 7")[0].assertIsNotSelected()
        screenshot(rule.activity, "controllers")
        rule.onAllNodesWithText("Configure")[1].performClick()
        rule.onNodeWithText("A").performClick()
        rule.onNodeWithText("Press a button…").assertExists()
        // Dispatched through the activity on the UI thread while the dialog waits, and tagged with
        // 7 so it comes from the pad being configured.
        rule.runOnUiThread { rule.activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_C, 7)) }
        // The key's name; Robolectric lacks the names and shows its number.
        rule.onNodeWithText(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_C).removePrefix("KEYCODE_")).assertExists()
        screenshot(rule.activity, "mapping")

        val game = game()
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_C, 7))
        // pads is 0-based, so index 1 is port 2. Only the A bit, 1 shl A.ordinal, is set, and the
        // D-pad and sticks stay at zero.
        assertEquals(NativeCore.Pad(buttons = 1 shl ControlId.A.ordinal), NativeCore.pads[1])
        game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_C, 7))
        assertEquals(NativeCore.Pad(), NativeCore.pads[1])
    }
}
