/*
 * Picks graphics options in the launcher's settings, opens the game screen with game(), and checks
 * that NativeCore's config carries each choice: 3× scale, 16:9, FPS shown, asynchronous shaders on
 * and hitches left off. Comparing one list makes a failing run show all five values at once.
 */
package com.renrivio.haku_x.apkvision

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renrivio.haku_x.LauncherActivity
import com.renrivio.haku_x.core.NativeCore
import com.renrivio.haku_x.overlay.game
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h400dp-land")
class GraphicsSettingsTest {
    @get:Rule val rule = createAndroidComposeRule<LauncherActivity>()

    @Test fun graphicsChosenInSettingsReachTheCore() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("3× resolution").performClick()
        rule.onNodeWithText("16:9").performClick()
        // The graphics column comes first: its switches are Show FPS, then asynchronous shaders.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        game()
        // config stays null until a game has started, so game() has to run first.
        val config = NativeCore.config!!
        assertEquals(
            listOf(3, "16:9", true, true, false),
            listOf(config.renderScale, config.aspectRatio, config.showFps, config.asyncShaders, config.showHitches),
        )
    }
}
