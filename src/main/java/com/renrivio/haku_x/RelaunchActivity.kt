package com.renrivio.haku_x

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ImageView
import android.window.SplashScreen
import com.renrivio.haku_x.ui.theme.AppTheme
import java.io.File

/**
 * Shown while the `:native` process restarts: it shows the last held frame and starts
 * [NativeCoreActivity] again once the old process is gone.
 */
class RelaunchActivity : Activity() {
    // The "Loading state" dialog and the poll loop that ends in startCore(). Both are
    // released in onDestroy.
    var loading: LoadingDialog? = null
    /**
     * Main-looper handler, so the poll and startCore run on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        // The backdrop follows the app's dark/light setting, not the OS day/night mode.
        if (AppTheme.isDark(this)) {
            // setTheme must come before super.onCreate to take effect on the window.
            setTheme(R.style.Theme_HakuX_Game_Dark)
        }
        super.onCreate(savedInstanceState)
        // The held frame, stretched over the whole page.
        val iv = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_XY
        }
        val held = heldFrame(this)
        // An unreadable file decodes to null; the view is then left empty.
        if (held.exists()) BitmapFactory.decodeFile(held.path)?.let(iv::setImageBitmap)
        setContentView(iv)

        intent.getStringExtra("loadstate")?.let {
            loading = LoadingDialog(this, it).also(LoadingDialog::show)
        }

        hideSystemBars()

        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val nativeProcess = "$packageName:native"
        val spawnedAt = SystemClock.uptimeMillis()
        // Polls until the old :native process is gone (or a bounded wait has passed),
        // then starts the core again.
        val poll = object : Runnable {
            override fun run() {
                // A null process list counts as "not alive", so the core starts at once.
                val nativeAlive = am.runningAppProcesses?.any { it.processName == nativeProcess } == true
                // Bounded wait: polling every 25 ms for up to 5000 ms gives at most about 200
                // checks before starting anyway.
                if (!nativeAlive || SystemClock.uptimeMillis() - spawnedAt >= 5000L) {
                    startCore()
                } else {
                    handler.postDelayed(this, 25L)
                }
            }
        }
        handler.post(poll)
    }

    /**
     * Starts the game Activity again, passing on the original disc URI and flags.
     */
    fun startCore() {
        val core =
            Intent(this, NativeCoreActivity::class.java)
                .putExtra("dvdUri", intent.getStringExtra("dvdUri"))
        // A load state is passed on unchanged; "relaunch" is set only when there is neither a load
        // state nor an explicit restart.
        intent.getStringExtra("loadstate")?.let {
            core.putExtra("loadstate", it)
        } ?: run {
            // An explicit `restart` is an ordinary boot; every other handoff without a
            // load state is marked as an automatic relaunch.
            if (!intent.getBooleanExtra("restart", false)) {
                core.putExtra("relaunch", true)
            }
        }
        core
            .putExtra("launched_externally", intent.getBooleanExtra("launched_externally", false))
            // NO_ANIMATION strips the window animation from the handoff.
            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        @Suppress("DEPRECATION")
        startActivity(core, noTransition(this).toBundle())
        // The close transition is suppressed too, so the page change is one clean cut.
        finish()
        // Called right after finish() so the zero animation replaces this activity's close
        // transition.
        noCloseTransition(this)
    }

    fun hideSystemBars() {
        // Below Android 11 the bars are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    override fun onDestroy() {
        // Drops any pending poll so startCore never runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        loading?.dismiss()
        super.onDestroy()
    }

    companion object {
        // The last captured frame, used as the relaunch page's backdrop.
        fun heldFrame(context: Context) = File(context.cacheDir, "relaunch_frame.jpg")

        // A zero-duration custom animation, so the page change reads as a cut, not a slide.
        fun noTransition(context: Context): ActivityOptions {
            @Suppress("DEPRECATION")
            val opts = ActivityOptions.makeCustomAnimation(context, 0, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Use a plain solid-colour splash screen instead of the icon one.
                opts.splashScreenStyle = SplashScreen.SPLASH_SCREEN_STYLE_SOLID_COLOR
            }
            return opts
        }

        // Suppresses the close animation of the finishing activity.
        fun noCloseTransition(activity: Activity) {
            // Android 14 and later use overrideActivityTransition; older versions fall back to
            // overridePendingTransition.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
            } else {
                @Suppress("DEPRECATION")
                activity.overridePendingTransition(0, 0)
            }
        }
    }
}
