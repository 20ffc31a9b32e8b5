/*
 * Exposes game-image readiness to the UI as a StateFlow and runs GameFiles work on the IO
 * dispatcher. refresh runs once at creation and sets readiness from the quick usable check. verify
 * runs the full hash, streams progress into the same state, and then replaces that state with a
 * ready or an error state.
 */
package com.renrivio.haku_x.apkvision

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LauncherModel(app: Application) : AndroidViewModel(app) {
    val files = GameFiles(app)
    private val state = MutableStateFlow(FileState())
    val status: StateFlow<FileState> = state.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            val ready = withContext(Dispatchers.IO) { files.usable() }
            state.value = FileState(ready, message = if (ready) "Game files ready · verified image" else "Select your Xbox game image to begin.")
        }
    }

    fun verify(uri: Uri) {
        // Ignores a second request while a verification is already running.
        if (state.value.checking) return
        state.value = FileState(checking = true, message = "Verifying game image…")
        viewModelScope.launch {
            try {
                // Progress callbacks run on the IO thread and copy the current state, which keeps
                // checking and the message.
                withContext(Dispatchers.IO) { files.verify(uri) { progress -> state.value = state.value.copy(progress = progress) } }
                state.value = FileState(ready = true, message = "SHA-256 verified · ready to play offline")
                Log.i("APKVISION", "game-data: sha256 verified")
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not reported as a failed
                // verification.
                throw e
            } catch (e: Exception) {
                state.value = FileState(message = e.message ?: "Verification failed. Select the image again.")
                Log.w("APKVISION", "game-data: verification failed (${e.javaClass.simpleName})")
            }
        }
    }
}
