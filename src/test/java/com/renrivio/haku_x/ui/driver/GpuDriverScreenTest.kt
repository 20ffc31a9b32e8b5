/*
 * Walks the GPU driver manager through install, selection, game start and removal, then feeds it
 * two packages it must refuse. install answers the screen's document picker through Robolectric's
 * shadow activity and polls for the result message, since the install finishes after the click
 * returns. The driver's name follows the ZIP's file name without .zip, as the message, the folder
 * and the list entry show.
 */
package com.renrivio.haku_x.ui.driver

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renrivio.haku_x.LauncherActivity
import com.renrivio.haku_x.core.NativeCore
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.overlay.game
import com.renrivio.haku_x.screenshot
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class GpuDriverScreenTest {
    @get:Rule val rule = createAndroidComposeRule<LauncherActivity>()

    /**
     * Writes a ZIP in the cache directory holding one entry of a single byte, so a correctly
     * copied entry is exactly 1 byte long.
     */
    private fun zip(name: String, entry: String) = File(rule.activity.cacheDir, name).also { file ->
        ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry(entry)); it.write(1) }
    }

    /** Picks [file] in the screen's document picker and waits for its message. */
    private fun install(file: File, message: String) {
        rule.onNodeWithText("Install driver…").performClick()
        val activity = shadowOf(rule.activity)
        val picker = activity.nextStartedActivityForResult.intent
        // Returns the picked file's URI as a successful result to the intent the click launched.
        rule.runOnUiThread { activity.receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        rule.waitUntil(5000) { rule.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun installedDriverReachesTheGameUntilRemoved() {
        rule.onAllNodes(hasClickAction())[0].performClick() // the home screen's settings button
        rule.onNodeWithText("GPU driver manager").performScrollTo().performClick()
        install(zip("turnip.zip", "libvulkan_freedreno.so"), "Installed turnip.")
        rule.onNodeWithText("turnip").performClick().assertIsSelected()
        screenshot(rule.activity, "driver")
        val folder = File(driversDir(rule.activity), "turnip")
        assertEquals(1, File(folder, "libvulkan_freedreno.so").length())
        game()
        // game() starts the core, which records the config it was given; that config's driver must
        // be the selected driver's folder.
        assertEquals(folder.path, NativeCore.config!!.driver)
        NativeCore.stop()

        rule.onNodeWithText("Remove").performClick()
        rule.onNodeWithText("System driver").assertIsSelected()
        assertNull(AppPrefs(rule.activity).gpuDriver)
        // The folder is deleted after the click returns, so the test polls for up to 5000 ms until
        // it is gone.
        rule.waitUntil(5000) { !folder.exists() }

        // Refused: a file that is no ZIP, and a ZIP whose entry climbs out of the driver's folder.
        install(File(rule.activity.cacheDir, "notes.txt").apply { writeText("text") }, "Not a driver package: choose a ZIP file that holds the driver.")
        install(zip("evil.zip", "../evil.so"), "Could not install the driver: bad entry ../evil.so")
        // The ../ entry would land in driversDir itself, so nothing may be written there, and no
        // "evil" entry may join the list.
        assertFalse(File(driversDir(rule.activity), "evil.so").exists())
        rule.onNodeWithText("evil").assertDoesNotExist()
    }
}
