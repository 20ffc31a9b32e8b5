/*
 * Drives the launcher's game-image flow with images built by madeDisc in a temporary folder. One
 * test answers the launcher's file picker with the image and waits for the hash-mismatch message.
 * The other stores the image's URI in the launcher's preferences and checks that Play starts
 * NativeCoreActivity with that URI as "dvdUri". Both use an empty compose rule because
 * ActivityScenario launches the activity, and the rule then finds the content that activity shows.
 */
package com.renrivio.haku_x.apkvision

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renrivio.haku_x.LauncherActivity
import com.renrivio.haku_x.NativeCoreActivity
import com.renrivio.haku_x.data.madeDisc
import com.renrivio.haku_x.screenshot
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class GameFilesTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val dir = TemporaryFolder()

    // A usable made image passes size, title and version; its zeros then fail the release hash.
    @Test fun importedMadeImageFailsOnItsHash() {
        // madeDisc's default title id and full size pass the earlier checks, so only the release
        // hash can refuse this image.
        val image = madeDisc(dir.newFile())
        ActivityScenario.launch(LauncherActivity::class.java).use { launcher ->
            rule.onNodeWithText("Import ISO").performClick()
            launcher.onActivity {
                // Robolectric records the picker intent that the click started, and receiveResult
                // hands back the image's URI as if the user had chosen it.
                val picker = shadowOf(it).nextStartedActivityForResult.intent
                shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(image))
            }
            val message = "SHA-256 does not match this game profile. The image may be incomplete or a different release."
            // Hashing a sparse file of about 3.7 GB takes a while, hence the two-minute limit;
            // waitUntil polls the tree and throws if the message never appears.
            rule.waitUntil(120_000) { rule.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }
            launcher.onActivity { screenshot(it, "import") }
        }
    }

    @Test fun playStartsTheGameWithTheStoredImage() {
        val image = madeDisc(dir.newFile())
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The factory keeps the first Application it is given in a static, but Robolectric makes one
        // per test: without this the launcher's model would read an earlier test's prefs.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // commit writes synchronously, so the URI is stored before the launcher starts; apply
        // could still be writing when the launcher's model reads it.
        app.getSharedPreferences("apkvision_files", Context.MODE_PRIVATE).edit().putString("uri", image.toString()).commit()
        ActivityScenario.launch(LauncherActivity::class.java).use {
            // Play appears only once the stored image has been read, so the test waits for the
            // button instead of clicking at once.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Play").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Play").performClick()
            // The click checks the image again off the main thread before it starts the game.
            rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
            val game = shadowOf(app).nextStartedActivity
            assertEquals(NativeCoreActivity::class.java.name, game.component?.className)
            // The extra carries the URI as a string, so it is compared with image.toString().
            assertEquals(image.toString(), game.getStringExtra("dvdUri"))
        }
    }
}
