package com.renrivio.haku_x

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.renrivio.haku_x.core.NativeCore
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.input.InputCapture
import com.renrivio.haku_x.overlay.TouchOverlay
import com.renrivio.haku_x.ui.theme.AppTheme
import java.io.File

/**
 * The game screen, in the `:native` process: boots the core on the disc with the game's settings
 * (and a state to load), draws the touch controls over its surface and offers the in-game menu.
 */
class NativeCoreActivity : Activity() {
    lateinit var surface: SurfaceView
    lateinit var controls: TouchOverlay
    lateinit var saveStates: SaveStates
    private var disc: ParcelFileDescriptor? = null
    private val dvdUri get() = intent.getStringExtra("dvdUri")

    override fun onCreate(savedInstanceState: Bundle?) {
        // As RelaunchActivity: the game pages follow the app's dark/light setting.
        if (AppTheme.isDark(this)) setTheme(R.style.Theme_HakuX_Game_Dark)
        super.onCreate(savedInstanceState)
        val prefs = AppPrefs(this)
        surface = SurfaceView(this)
        controls = TouchOverlay(this, ::showMenu)
        setContentView(FrameLayout(this).apply {
            addView(surface)
            addView(controls)
        })
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = NativeCore.surface(holder.surface)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = NativeCore.surface(null)
        })
        saveStates = SaveStates(this, prefs.launchFileName ?: "game", dvdUri, ::showDialog, ::captureFrame)
        hideSystemBars()

        // A disc that can't be opened gives the core no descriptor, and it reports that.
        disc = runCatching { contentResolver.openFileDescriptor(Uri.parse(dvdUri), "r") }.getOrNull()
        val config = NativeCore.Config(
            prefs.renderScale, prefs.aspectRatio, prefs.showFps, prefs.asyncShaders, prefs.showHitches,
            prefs.gpuDriver, hddFolder(this).path,
        )
        val error = NativeCore.start(
            dvdUri.orEmpty(), disc?.fd ?: -1, config,
            intent.getStringExtra("loadstate"), intent.getBooleanExtra("relaunch", false),
        )
        if (error != null) {
            showDialog(
                AlertDialog.Builder(this)
                    .setMessage(error)
                    .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
                    .setCancelable(false)
            )
        }
    }

    /** The in-game menu, opened by the overlay's MENU control. */
    fun showMenu() {
        val items = arrayOf(
            getString(R.string.overlay_menu_save_state),
            getString(R.string.overlay_menu_load_state),
            getString(R.string.overlay_menu_restart),
        )
        showDialog(
            AlertDialog.Builder(this).setItems(items) { _, i ->
                when (i) {
                    0 -> saveStates.showSlots(true)
                    1 -> saveStates.showSlots(false)
                    else -> restartInto(null)
                }
            }
        )
    }

    /**
     * The core can only load a state at boot: hands the disc and [path] (null for a plain
     * restart) to RelaunchActivity and ends this process, which RelaunchActivity waits for.
     */
    fun restartInto(path: String?) {
        val relaunch = Intent(this, RelaunchActivity::class.java)
            .putExtra("dvdUri", dvdUri)
            .putExtra("launched_externally", intent.getBooleanExtra("launched_externally", false))
        if (path != null) relaunch.putExtra("loadstate", path) else {
            // An earlier frame is never the restarting game's backdrop.
            RelaunchActivity.heldFrame(this).delete()
            relaunch.putExtra("restart", true)
        }
        startActivity(relaunch, RelaunchActivity.noTransition(this).toBundle())
        finish()
        RelaunchActivity.noCloseTransition(this)
        NativeCore.stop()
        Process.killProcess(Process.myPid())
    }

    /** Shows the builder's dialog without bringing the system bars back. */
    fun showDialog(builder: AlertDialog.Builder): AlertDialog = builder.create().also { dialog ->
        dialog.show()
        dialog.window?.let { WindowCompat.getInsetsController(it, it.decorView).hide(WindowInsetsCompat.Type.systemBars()) }
    }

    /** Copies the game surface into a bitmap; hands null when there is no frame. */
    fun captureFrame(done: (Bitmap?) -> Unit) {
        if (surface.holder.surface?.isValid != true || surface.width == 0 || surface.height == 0) return done(null)
        val frame = Bitmap.createBitmap(surface.width, surface.height, Bitmap.Config.ARGB_8888)
        runCatching {
            PixelCopy.request(surface, frame, { result ->
                done(if (result == PixelCopy.SUCCESS) frame else null)
            }, Handler(Looper.getMainLooper()))
        }.onFailure { done(null) }
    }

    private fun hideSystemBars() {
        WindowCompat.getInsetsController(window, window.decorView).also {
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            it.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    // Gamepads reach the core through InputCapture; the rest goes to the default handling.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = InputCapture.dispatch(event) || super.dispatchKeyEvent(event)

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean = InputCapture.dispatch(event) || super.dispatchGenericMotionEvent(event)

    override fun onDestroy() {
        NativeCore.stop()
        disc?.close()
        super.onDestroy()
    }

    companion object {
        /** null when the running game's state was written to [path], else the error text. */
        fun nativeSaveState(path: String): String? = NativeCore.saveState(path)

        /** null when [path] holds a state the running game can load, else the error text. */
        fun nativeStateCheck(path: String): String? = NativeCore.checkState(path)

        /** The game's hard disk: the saves imported from an Xbox hard-disk image. */
        fun hddFolder(context: Context) = File(context.filesDir, "hdd")
    }
}
