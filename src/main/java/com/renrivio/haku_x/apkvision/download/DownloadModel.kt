/*
 * Keeps download settings in private shared preferences and runs a download on the view model
 * scope, publishing progress and outcome through one state flow. start saves the settings, resets
 * the state and runs downloadAndVerify on the IO dispatcher. downloadAndVerify parses the fetched
 * manifest, builds a DownloadEngine whose progress callback writes into that same state, and
 * returns the installed file. The engine reference and the pause flag are shared between pause and
 * the background work, so a pause can arrive before or after the engine exists. After a success,
 * the state carries the installed Uri until consumeInstalled clears it.
 */
package com.renrivio.haku_x.apkvision.download

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DownloadModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("download_config", Context.MODE_PRIVATE)

    /**
     * A missing or blank saved address falls back to the built-in manifest address, and orEmpty
     * covers a null from getString.
     */
    val address: String
        get() = prefs.getString("manifest_url", "").orEmpty()
            .ifBlank { "https://data.example/tom-clancys-splinter-cell/manifest.json" }

    /**
     * This is false until a value has been saved.
     */
    val allowHttp: Boolean
        get() = prefs.getBoolean("allow_http", false)

    /**
     * The state is written on the caller's thread and, through the engine's progress callback, on
     * the IO worker.
     */
    private val state = MutableStateFlow(DownloadState())
    val status: StateFlow<DownloadState> = state.asStateFlow()
    /**
     * This is volatile because pause and onCleared read it while downloadAndVerify sets it on the
     * IO thread.
     */
    @Volatile private var engine: DownloadEngine? = null
    /**
     * pause sets this flag, start clears it, and downloadAndVerify reads it once the engine is
     * published.
     */
    @Volatile private var pauseRequested = false

    fun consumeInstalled() {
        // Clears only installed so the installed image is acted on once; the message stays.
        state.value = state.value.copy(installed = null)
    }

    fun saveAddress(url: String, insecure: Boolean) {
        // The call is ignored while a run is marked running, so settings cannot change
        // mid-download.
        if (state.value.running) return
        prefs.edit()
            .putString("manifest_url", url.trim())
            .putBoolean("allow_http", insecure)
            .apply()
        // Replaces the whole state, which drops any pending installed image.
        state.value = DownloadState(
            message = if (url.isBlank())
                "Default download address restored. Installed data is kept."
            else
                "Download address saved.",
        )
    }

    fun start(url: String, insecure: Boolean) {
        if (state.value.running) return
        prefs.edit()
            .putString("manifest_url", url.trim())
            .putBoolean("allow_http", insecure)
            .apply()
        // Clears a pause left from an earlier run, otherwise the new engine would be paused at
        // once.
        pauseRequested = false
        state.value = DownloadState(running = true, message = "Reading manifest\u2026")
        viewModelScope.launch {
            try {
                // The blocking network and file work runs on IO, and the result is applied back in
                // the launching coroutine.
                val file = withContext(Dispatchers.IO) { downloadAndVerify(url, insecure, this@DownloadModel) }
                state.value = DownloadState(message = "Verified and installed.", installed = Uri.fromFile(file))
                Log.i("APKVISION", "download: image verified and installed")
            } catch (_: CancellationException) {
                // A CancellationException ends the run as paused, and copy keeps the last progress
                // shown.
                state.value = state.value.copy(
                    running = false,
                    message = "Paused. Verified parts and partial downloads are kept.",
                )
            } catch (e: Exception) {
                // Messages that contain an address are replaced with a generic one.
                val message = if (e is IllegalArgumentException) {
                    e.message?.takeUnless { "://" in it } ?: "Invalid manifest or insufficient storage."
                } else "Download interrupted (${e.javaClass.simpleName}). Resume to keep verified data."
                // Only running and message change, so the last progress stays visible.
                state.value = state.value.copy(running = false, message = message)
                Log.w("APKVISION", "download: stopped (${e.javaClass.simpleName})")
            } finally {
                // Cleared in every outcome so a later pause or onCleared cannot reach a finished
                // engine.
                engine = null
            }
        }
    }

    fun pause() {
        // The flag is set even before an engine exists, so downloadAndVerify applies it once the
        // engine is created.
        pauseRequested = true
        engine?.pause()
        // running stays true until the coroutine itself ends.
        state.value = state.value.copy(message = "Pausing…")
    }

    override fun onCleared() {
        // viewModelScope is cancelled after onCleared, which ends the coroutine as well.
        engine?.pause()
        super.onCleared()
    }

    companion object {
        /** Fetches and checks the manifest, then downloads and installs it; returns the image. */
        fun downloadAndVerify(url: String, insecure: Boolean, model: DownloadModel): File {
            val manifest = ManifestCodec.parse(ManifestCodec.fetch(url, insecure))
            // The engine works inside the app's private "download" directory.
            val dir = File(model.getApplication<Application>().filesDir, "download")
            val engine = DownloadEngine(dir, manifest, { progress ->
                model.state.value = model.state.value.copy(running = true, progress = progress, message = progress.stage)
            }, insecure)
            // Set before pauseRequested is read: a pause() in between either sees the engine or is
            // seen here, so a pause asked for while the manifest was read is not lost.
            model.engine = engine
            if (model.pauseRequested) engine.pause()
            // Blocks the IO thread until the engine finishes and returns the installed image file.
            return engine.run()
        }
    }
}
