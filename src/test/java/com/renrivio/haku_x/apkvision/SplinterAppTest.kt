/*
 * Tests two settings actions: exporting logs into a folder the user picks, and opening the website
 * and source links. Folders is a content provider under the authority "docs.test" whose document
 * ids are file paths, so an export writes real files that the test can open. The exported zip is
 * read back for the log written at app start, and a second export into a folder that does not
 * exist must show the failure message.
 */
package com.renrivio.haku_x.apkvision

import android.app.Activity
import android.content.*
import android.net.Uri
import android.os.*
import android.provider.DocumentsContract as Docs
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.os.bundleOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renrivio.haku_x.LauncherActivity
import com.renrivio.haku_x.data.waitFor
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SplinterAppTest {
    @get:Rule val rule = createAndroidComposeRule<LauncherActivity>()

    /**
     * Opens settings and clicks the named button after scrolling to it, so the Settings icon must
     * be on screen when this is called.
     */
    private fun settings(button: String) {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText(button).performScrollTo().performClick()
    }

    @Test fun exportLogsShowsTheZipName() {
        // Registers Folders under the authority used in the tree URIs below.
        Robolectric.buildContentProvider(Folders::class.java).create("docs.test")
        val dir = rule.activity.getDir("picked", 0)
        // Waits until the app has written at least one log, so the export has something to pack.
        waitFor { File(rule.activity.filesDir, "logs").list()?.firstOrNull() }
        settings("Diagnostics")
        fun export(folder: File) {
            rule.onNodeWithText("Export Logs…").performClick()
            val a = shadowOf(rule.activity)
            // The picker's result is a tree URI whose document id is the folder's path, which
            // Folders turns back into a File.
            a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Docs.buildTreeDocumentUri("docs.test", folder.path)))
        }
        export(dir)
        // single fails unless the export created exactly one file in the picked folder.
        val zip = dir.listFiles()!!.single()
        rule.onNodeWithText(zip.name).assertExists()
        // Passes when any entry's text starts with "started ", the opening of the app's own log.
        ZipFile(zip).use { z -> assertTrue(z.entries().toList().any { z.getInputStream(it).reader().readText().startsWith("started ") }) }
        // The folder "missing" does not exist, so createNewFile in Folders.call throws an
        // IOException and the export has to report failure.
        export(File(dir, "missing"))
        rule.onNodeWithText("Could not export the report.").assertExists()
    }

    @Test fun aboutAndWebsiteOpenTheirPages() {
        rule.onNodeWithContentDescription("Open ACMEPLAY.EXAMPLE").performClick()
        settings("About")
        rule.onNodeWithText("Source code").performClick()
        // Takes the two started intents and checks that each is ACTION_VIEW; sorting the URLs
        // makes the check independent of which one started first.
        val pages = List(2) { shadowOf(rule.activity).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString!! }
        assertEquals(listOf("https://launcher.example", "https://source.example/engine/tree/v1.3.0"), pages.sorted())
    }
}

/** Folders whose document ids are their paths. */
class Folders : ContentProvider() {
    /**
     * Treats the parent URI's document id as a directory path and the display name as a file name,
     * creates that file, and returns a document URI whose id is the new file's path.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val parent = extras!!.getParcelable<Uri>(Docs.EXTRA_URI)!!
        // createNewFile throws IOException when the directory is missing, and returns false
        // without error when the file already exists.
        val file = File(Docs.getDocumentId(parent), extras.getString(Docs.Document.COLUMN_DISPLAY_NAME)!!).apply { createNewFile() }
        return bundleOf(Docs.EXTRA_URI to Docs.buildDocumentUriUsingTree(parent, file.path))
    }
    /**
     * Opens the file whose path is the URI's document id, with the mode string the caller passed,
     * such as "w" or "r".
     */
    override fun openFile(uri: Uri, mode: String) =
        ParcelFileDescriptor.open(File(Docs.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))
    override fun onCreate() = true
    /**
     * The export needs none of the remaining operations, so they answer null or zero.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(u: Uri) = null
    override fun insert(u: Uri, v: ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
