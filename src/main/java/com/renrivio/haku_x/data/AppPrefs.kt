package com.renrivio.haku_x.data

import android.content.Context
import android.net.Uri

/** The app's own settings: theme, graphics for the core, the GPU driver and the last launch. */
class AppPrefs(context: Context) {
    // MULTI_PROCESS: the game's :native process, which may live on, rereads what the launcher saved last.
    @Suppress("DEPRECATION")
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_MULTI_PROCESS)

    var theme: String
        get() = prefs.getString("theme", "dark") ?: "dark"
        set(value) = prefs.edit().putString("theme", value).apply()

    /** "stretch", "4:3" or "16:9" */
    var aspectRatio: String
        get() = prefs.getString("aspect_ratio", "4:3") ?: "4:3"
        set(value) = prefs.edit().putString("aspect_ratio", value).apply()

    var showHitches: Boolean
        get() = prefs.getBoolean("show_hitches", false)
        set(value) = prefs.edit().putBoolean("show_hitches", value).apply()

    var renderScale: Int
        get() = prefs.getInt("render_scale", 1)
        set(value) = prefs.edit().putInt("render_scale", value).apply()

    var showFps: Boolean
        get() = prefs.getBoolean("show_fps", false)
        set(value) = prefs.edit().putBoolean("show_fps", value).apply()

    var asyncShaders: Boolean
        get() = prefs.getBoolean("async_shaders", false)
        set(value) = prefs.edit().putBoolean("async_shaders", value).apply()

    /** Folder of the installed GPU driver the game uses; null is the system driver. */
    var gpuDriver: String?
        get() = prefs.getString("gpu_driver", null)
        set(value) = prefs.edit().putString("gpu_driver", value).apply()

    /** The file name of the last launch, which keys the game's save states. */
    val launchFileName: String? get() = prefs.getString("launch_file", null)

    fun rememberLaunch(uri: Uri, fileName: String, title: String) {
        // commit, not apply: the game's own process reads this right after the launch.
        prefs.edit()
            .putString("launch_uri", uri.toString())
            .putString("launch_file", fileName)
            .putString("launch_title", title)
            .commit()
    }
}
