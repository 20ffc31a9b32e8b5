/*
 * Checks and verifies a user-selected disc image read through the content resolver. usable is a
 * quick gate on byte size and on the header's title id and version. verify repeats that gate,
 * hashes the whole stream with SHA-256 and, on a match, keeps the URI permission and stores the
 * URI that uri reads back. Failures become exceptions whose messages are meant for the user.
 */
package com.renrivio.haku_x.apkvision

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.XboxDisc
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class GameFiles(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("apkvision_files", Context.MODE_PRIVATE)

    /**
     * Reads back the URI stored by verify, or null if none is stored.
     */
    val uri: Uri? get() = prefs.getString("uri", null)?.let(Uri::parse)

    // The image must have the expected size and carry the expected title id and version.
    fun usable(uri: Uri? = this.uri): Boolean = uri != null && runCatching {
        // Size is checked first, so the disc parser is never opened on a wrong-sized file; a null
        // descriptor counts as unusable.
        val sized = context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize == 3993370624L }
            ?: false
        sized && XboxDisc.open(context, uri) { it.titleId == 1431502860L && it.version == 10L } == true
    }.getOrDefault(false)

    suspend fun verify(uri: Uri, progress: (Float) -> Unit) {
        require(usable(uri)) { "Select the European Xbox Splinter Cell ISO (3.99 GB)." }
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        val buffer = ByteArray(1_048_576)
        context.contentResolver.openInputStream(uri)?.use { input ->
            while (true) {
                // Lets cancellation stop the hashing between 1 MiB reads.
                currentCoroutineContext().ensureActive()
                val n = input.read(buffer)
                if (n < 0) break
                total += n
                // Stops if the file grows past the expected size during the read.
                require(total <= 3993370624L) { "The image size changed during verification." }
                digest.update(buffer, 0, n)
                // For example, after the first full 1,048,576-byte read, progress is about
                // 0.00026.
                progress(total.toFloat() / 3993370624L)
            }
        } ?: error("Cannot read the selected image. Select it again.")
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        require(total == 3993370624L && hash == "2912be876b3a85b58794d431a2a09a385d4158343b2f2783f9fb745de9eac0b2") {
            "SHA-256 does not match this game profile. The image may be incomplete or a different release."
        }
        // The permission and URI are stored only after the hash matched; commit is synchronous, so
        // a failed write throws here.
        Storage.persistPermission(context, uri, false)
        check(
            prefs.edit()
                .putString("uri", uri.toString())
                .putLong("verified_at", System.currentTimeMillis())
                .commit()
        ) { "Check failed." }
    }
}
