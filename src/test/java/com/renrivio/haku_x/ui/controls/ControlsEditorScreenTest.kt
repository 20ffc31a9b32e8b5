/*
 * Drags the A control to the centre of the layout editor, saves, and checks that the next game's
 * overlay places A at its middle. Positions are compared as fractions of the overlay's size, so
 * the editor box must share the overlay's aspect ratio.
 */
package com.renrivio.haku_x.ui.controls

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renrivio.haku_x.LauncherActivity
import com.renrivio.haku_x.overlay.ControlId
import com.renrivio.haku_x.overlay.game
import com.renrivio.haku_x.screenshot
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class ControlsEditorScreenTest {
    @get:Rule val rule = createAndroidComposeRule<LauncherActivity>()

    @Test fun aMovedInTheEditorIsThereAtTheNextGame() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Customise layout").performScrollTo().performClick()
        // The drag starts 86% across and 76% down the layout box, where A must sit, and ends at
        // the box's centre.
        rule.onNodeWithTag("layout").performTouchInput { down(percentOffset(0.86f, 0.76f)); moveTo(center); up() }
        rule.onNodeWithText("A").assertExists()
        val box = rule.onNodeWithTag("layout").fetchSemanticsNode().size
        screenshot(rule.activity, "editor")
        rule.onNodeWithText("Save").performClick()
        val overlay = game().controls
        val a = overlay.specs.first { it.id == ControlId.A }
        assertEquals(0.5f, a.cx / overlay.width, 0.01f)
        assertEquals(0.5f, a.cy / overlay.height, 0.01f)
        // A fraction of 0.5 only lands on the same spot if the editor box has the overlay's
        // width-to-height ratio, within 0.01.
        assertEquals(overlay.width.toFloat() / overlay.height, box.width.toFloat() / box.height, 0.01f)
    }
}
