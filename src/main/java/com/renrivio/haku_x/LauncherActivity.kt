package com.renrivio.haku_x

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.renrivio.haku_x.apkvision.Ink
import com.renrivio.haku_x.apkvision.SplinterApp
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.input.InputCapture

/**
 * The app's frontend activity (Jetpack Compose). It forces the dark theme, hosts
 * [SplinterApp] and hands the chosen disc to [NativeCoreActivity].
 */
class LauncherActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appPrefs = AppPrefs(this)
        // Always use the dark theme.
        appPrefs.theme = "dark"
        // One-time: fill the screen by default; a later choice by the user is left alone.
        val uiPrefs = getSharedPreferences("apkvision_ui", MODE_PRIVATE)
        // The flag lives in a separate prefs file, so stretch is forced only once and later
        // aspect-ratio choices survive.
        if (!uiPrefs.getBoolean("fill_screen_initialized", false)) {
            appPrefs.aspectRatio = "stretch"
            uiPrefs.edit().putBoolean("fill_screen_initialized", true).apply()
        }
        // Hitch display is switched off on every launch, whatever was set before.
        appPrefs.showHitches = false
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))

        // Dark window backdrop for the first frame, before the Compose content is drawn.
        window.setBackgroundDrawable(ColorDrawable(Ink.toArgb()))

        // Fullscreen from launch: hide the status/nav bars; they stay reachable with a swipe.
        WindowCompat.getInsetsController(window, window.decorView).also {
            it.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            it.hide(WindowInsetsCompat.Type.systemBars())
        }

        setContent {
            SplinterApp(::play)
        }
    }

    /**
     * Start gameplay: remember the launch, hand the chosen disc to [NativeCoreActivity]
     * and finish this activity.
     */
    fun play(uri: Uri) {
        // The launch is recorded under a fixed file name and title, whatever the URI points to.
        AppPrefs(this).rememberLaunch(uri, "splinter-cell.iso", "Splinter Cell")
        Log.i("APKVISION", "launch: starting Splinter Cell")
        startActivity(
            Intent(this, NativeCoreActivity::class.java)
                .putExtra("dvdUri", uri.toString())
                .putExtra("launched_externally", false)
        )
        // Finishing removes the launcher from the back stack, so Back from the game does not
        // return here.
        finish()
    }

    /**
     * A swipe or dialog brings the bars back; they are hidden again whenever focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) WindowCompat.getInsetsController(window, window.decorView)
            .hide(WindowInsetsCompat.Type.systemBars())
    }

    // Input goes to InputCapture first; unhandled events fall through to the default handling.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = InputCapture.dispatch(event) || super.dispatchKeyEvent(event)

    /**
     * Same rule for joystick and other generic motion events.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean = InputCapture.dispatch(event) || super.dispatchGenericMotionEvent(event)
}
