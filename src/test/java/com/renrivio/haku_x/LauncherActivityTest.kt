/*
 * Runs the launcher under Robolectric on an 800×400 dp landscape screen, checks that the home
 * screen shows the game title, its install status and a Download button, then prints every text in
 * the semantics tree and saves a PNG of the window. The texts and screenshot helpers are top-level
 * so the other test files can reuse them.
 */
package com.renrivio.haku_x

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app's start: also the README's run command, which prints the home screen and saves a screenshot. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class LauncherActivityTest {
    @get:Rule val rule = createAndroidComposeRule<LauncherActivity>()

    @Test fun launcherShowsHome() {
        rule.onNodeWithText("Splinter Cell").assertExists()
        rule.onNodeWithText("Game not installed yet  ·  Version 1.0").assertExists()
        rule.onNodeWithText("Download").assertExists()
        // The unmerged tree lists texts held inside merged nodes such as buttons on their own,
        // joined with " | " in tree order.
        println(texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
        screenshot(rule.activity, "launcher")
    }
}

/**
 * Walks the tree depth-first, parent before children: a node's own Text values come first, then
 * each child's in turn, and a node without the Text property adds nothing through orEmpty.
 */
fun texts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

/** Writes its screenshot to target/[name].png. */
fun screenshot(activity: android.app.Activity, name: String) {
    val root = activity.window.decorView
    // The bitmap takes the decor view's current size, so the view must already be laid out; a zero
    // width or height makes createBitmap throw.
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    activity.runOnUiThread { root.draw(Canvas(bitmap)) }
    // The path is relative to the working directory of the test run, so the target folder must
    // exist there; PNG is lossless and ignores the quality value.
    File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screen $name (${root.width}x${root.height}) -> target/$name.png")
}
