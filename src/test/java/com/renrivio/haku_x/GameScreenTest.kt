package com.renrivio.haku_x

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.renrivio.haku_x.core.NativeCore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val disc = Uri.fromFile(File(app.filesDir, "disc.iso").apply { writeBytes(ByteArray(2048)) })

    private fun game(intent: Intent = Intent().putExtra("dvdUri", disc.toString())) =
        Robolectric.buildActivity(NativeCoreActivity::class.java, intent.setClass(app, NativeCoreActivity::class.java)).setup().get()

    /** Runs the main looper until [done], while the save/load threads work. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Opens the in-game menu and picks item [item], then slot row [row] of the picker. */
    private fun menu(activity: NativeCoreActivity, item: Int, row: Int? = null) {
        activity.showMenu()
        shadowOf(latestDialog()).clickOnItem(item)
        row?.let { shadowOf(latestDialog()).clickOnItem(it) }
    }

    @Test fun gameStartsTheCoreOnTheDisc() {
        game()
        assertEquals(disc.toString(), NativeCore.disc)
        assertEquals(null, NativeCore.bootState)
    }

    @Test fun saveThenLoadRelaunchesIntoTheState() {
        val activity = game()
        NativeCore.input(0, NativeCore.Pad(buttons = 1))
        menu(activity, 0, row = 1)
        waitFor { ShadowToast.getTextOfLatestToast() == "State saved to slot 2." }
        val state = activity.saveStates.state(2)
        assertTrue(state.exists())

        menu(activity, 1, row = 0)
        waitFor { activity.isFinishing }
        val relaunch = shadowOf(activity).nextStartedActivity
        assertEquals(RelaunchActivity::class.java.name, relaunch.component!!.className)
        assertEquals(state.absolutePath, relaunch.getStringExtra("loadstate"))

        val bridge = Robolectric.buildActivity(RelaunchActivity::class.java, relaunch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val core = shadowOf(bridge).nextStartedActivity
        game(core)
        assertEquals(state.absolutePath, NativeCore.bootState)
        assertEquals(1, NativeCore.pads[0].buttons)
    }

    @Test fun restartIsAPlainBoot() {
        val activity = game()
        RelaunchActivity.heldFrame(app).writeBytes(ByteArray(1))
        menu(activity, 2)
        assertFalse(RelaunchActivity.heldFrame(app).exists())
        val relaunch = shadowOf(activity).nextStartedActivity
        assertTrue(relaunch.getBooleanExtra("restart", false))
        val bridge = Robolectric.buildActivity(RelaunchActivity::class.java, relaunch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val core = shadowOf(bridge).nextStartedActivity
        assertFalse(core.hasExtra("loadstate") || core.hasExtra("relaunch"))
    }

    @Test fun aStateOfAnotherDiscIsRefused() {
        val activity = game()
        activity.saveStates.save(3)
        waitFor { ShadowToast.getTextOfLatestToast() == "State saved to slot 3." }
        // the same slot file, now under another disc
        val other = Uri.fromFile(File(app.filesDir, "other.iso").apply { writeBytes(ByteArray(2048)) })
        activity.finish()
        val second = game(Intent().putExtra("dvdUri", other.toString()))
        second.saveStates.load(3)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true && shadowOf(latestDialog()).title == "Could not load the state" }
        assertEquals("This state belongs to another game disc.", shadowOf(latestDialog()).message)
        assertFalse(second.isFinishing)
    }

    @Test fun deletingTheLastStateEmptiesTheLoadList() {
        val activity = game()
        activity.saveStates.save(4)
        waitFor { ShadowToast.getTextOfLatestToast() == "State saved to slot 4." }
        menu(activity, 1)
        val picker = latestDialog()
        (picker.listView.adapter as SaveStates.SlotAdapter).delete(4)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.saveStates.state(4).exists())
        assertFalse(picker.isShowing)
        menu(activity, 1)
        assertEquals("No saved states yet.", ShadowToast.getTextOfLatestToast())
    }
}
