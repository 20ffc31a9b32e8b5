/*
 * Downloads a manifest's parts in parallel into one preallocated pending file, each at its byte
 * offset, then checks per-part and whole-file SHA-256. In the zip format it also extracts the
 * single game.iso entry, and in both formats it atomically moves the finished image into place.
 * run validates the manifest, takes a file lock, restores per-part progress from state files,
 * checks free space and submits download for each part to a three-thread pool. download retries
 * transfer across the part's URLs. transfer streams ranged HTTP responses into the file and
 * checkpoints through saveState. The counts array is shared by the workers and emit, and cancelled
 * or a thread interrupt stops work at the next checkActive call.
 */
package com.renrivio.haku_x.apkvision.download

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

/**
 * The progress callback is called from worker threads through emit as well as from the calling
 * thread. attemptLimit is the number of tries per part in one run, and retryStepMillis is the
 * sleep unit used in the backoff between tries.
 */
class DownloadEngine(
    private val dir: File,
    private val manifest: DataManifest,
    private val progress: (DownloadProgress) -> Unit,
    private val allowInsecureHttp: Boolean = false,
    private val attemptLimit: Int = 6,
    private val retryStepMillis: Long = 200L
) {
    companion object {
        /**
         * Only lowercase hex of exactly 64 characters passes, so a manifest with uppercase digests
         * is rejected by run.
         */
        private val SHA = Regex("[0-9a-f]{64}")
        /**
         * A Content-Range with an unknown total such as "*" does not match, and transfer then
         * treats it as missing.
         */
        private val RANGE = Regex("bytes (\\d+)-(\\d+)/(\\d+)")
        /**
         * Used to store a hash of each source URL in the state files instead of the URL text.
         */
        fun sha(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /**
     * Volatile so that pause, called from another thread, is seen by the workers' checkActive
     * calls.
     */
    @Volatile var cancelled = false
    /**
     * Bytes of each part already written to pending, indexed like manifest.parts; writers and emit
     * synchronize on this array.
     */
    private val counts = LongArray(manifest.parts.size)
    private val zipped = manifest.format == "zip-concat"
    /**
     * Concatenation of all parts in manifest order; in zip format it is the archive, otherwise it
     * is the image itself.
     */
    private val pending = File(dir, if (zipped) "game.zip.pending" else "game.iso.pending")
    private val extracted = File(dir, "game.iso.installing")
    private val result = File(dir, "game.iso")
    /**
     * lastNotify throttles emit, while started and initial feed its speed calculation.
     */
    private var lastNotify = 0L
    private var started = 0L
    private var initial = 0L

    /**
     * download rethrows CancellationException without retrying, and the interrupt check also
     * catches workers interrupted by shutdownNow in run.
     */
    fun checkActive() {
        if (cancelled || Thread.currentThread().isInterrupted) throw CancellationException()
    }

    /**
     * Only sets the flag; the running call fails with CancellationException at its next check, and
     * the saved part states let a later run resume.
     */
    fun pause() {
        cancelled = true
    }

    fun run(): File {
        // Limits allow at most 256 parts of 1 byte to 512 MiB each, and a total of at most 32 GiB
        // that equals the sum of the parts.
        require(manifest.parts.isNotEmpty() && manifest.parts.size <= 256)
        require(
            manifest.parts.all {
                it.size in 1..(512 * 1024 * 1024) &&
                    it.sha256.matches(SHA) &&
                    it.urls.isNotEmpty()
            }
        )
        require(
            manifest.size in 1..(32L * 1024 * 1024 * 1024) &&
                manifest.parts.sumOf { it.size } == manifest.size &&
                manifest.sha256.matches(SHA)
        )
        require(manifest.format in listOf("raw-concat", "zip-concat"))
        require(manifest.imageSize in 1..(32L * 1024 * 1024 * 1024) && manifest.imageSha256.matches(SHA))
        dir.mkdirs()
        // The exclusive lock on download.lock is held for the whole run so two runs never write
        // the same pending and state files; if it cannot be taken, run fails at once.
        RandomAccessFile(File(dir, "download.lock"), "rw").use { lockFile ->
            val lock = lockFile.channel.tryLock() ?: error("A download is already running.")
            lock.use {
                val finalSize = if (zipped) manifest.imageSize else manifest.size
                val finalSha = if (zipped) manifest.imageSha256 else manifest.sha256
                // An installed image with the expected size and hash is returned without any
                // network work.
                if (result.length() == finalSize && hash(result, 0, finalSize) == finalSha) {
                    progress(DownloadProgress("Ready", manifest.size, manifest.size))
                    return result
                }
                val pendingExists = pending.exists()
                var offset = 0L
                // Prefix sums of part sizes give each part's start, e.g. sizes 100, 50, 30 give
                // offsets 0, 100, 150.
                val offsets = manifest.parts.map { part ->
                    val current = offset
                    offset += part.size
                    current
                }
                manifest.parts.forEachIndexed { index, part ->
                    val state = readState(index)
                    // Saved bytes count only when pending still exists and the state's key matches
                    // this part's offset, size and hash, so a changed manifest restarts the part;
                    // the value is clamped to the part size.
                    counts[index] = if (
                        pendingExists && state.getProperty("key") == key(part, offsets[index])
                    ) state.getProperty("bytes")?.toLongOrNull()?.coerceIn(0, part.size) ?: 0 else 0
                    // A crash between bytes and metadata must never create an unwritten hole.
                    if (pending.length() < offsets[index] + counts[index]) counts[index] = 0
                }
                // A partial extraction left by an earlier run is removed so extractImage starts
                // from an empty file.
                if (zipped && extracted.exists() && !extracted.delete()) {
                    error("Cannot clear incomplete installation.")
                }
                // Reserve only the bytes that still need to be written.
                val remainingDownload = (manifest.size - counts.sum()).coerceAtLeast(0L)
                // For example, a 1000 MiB download with 400 MiB resumed and a 1500 MiB zipped
                // image needs 600 + 1500 MiB plus a 64 MiB margin, 2164 MiB in total.
                val missing = remainingDownload +
                    if (zipped) manifest.imageSize else 0L
                val required = missing + 64L * 1024 * 1024
                val usable = dir.usableSpace
                require(usable >= required) {
                    "Not enough free space. Need at least ${required / 1048576} MB more."
                }
                // Sizing pending to the full manifest size gives every part's region a place to be
                // written, and it makes the length check above meaningful on the next run.
                RandomAccessFile(pending, "rw").use { it.setLength(manifest.size) }
                started = System.nanoTime()
                // Resumed bytes are recorded so emit's speed counts only bytes fetched in this
                // run.
                initial = counts.sum()
                val pool = Executors.newFixedThreadPool(3)
                try {
                    val futures = manifest.parts.mapIndexed { index, part ->
                        pool.submit(Callable { download(index, part, offsets[index]) })
                    }
                    // Futures are awaited in part order, so the first failing part in that order
                    // decides the thrown error.
                    for (future in futures) {
                        try {
                            future.get()
                        } catch (failure: ExecutionException) {
                            // Unwrapping rethrows the worker's own IOException or
                            // CancellationException instead of the executor's wrapper.
                            throw failure.cause ?: failure
                        }
                    }
                } finally {
                    // shutdownNow interrupts the other workers after a failure; waiting up to 45 s
                    // lets their finally blocks save state before the lock is released.
                    pool.shutdownNow()
                    pool.awaitTermination(45, TimeUnit.SECONDS)
                }
                checkActive()
                progress(DownloadProgress("Verifying image", manifest.size, manifest.size))
                // On a mismatch the state files still claim complete parts, and the next run's
                // download rehashes each part before trusting it.
                if (hash(pending, 0, manifest.size) != manifest.sha256) {
                    throw IllegalArgumentException("Final SHA-256 mismatch. Resume to recheck each part.")
                }
                val finalSource = if (zipped) extractImage() else pending
                checkActive()
                // ATOMIC_MOVE with REPLACE_EXISTING swaps in the finished image in one step over
                // any older file.
                Files.move(
                    finalSource.toPath(),
                    result.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
                if (zipped) pending.delete()
                progress(DownloadProgress("Ready", manifest.size, manifest.size))
                return result
            }
        }
    }

    /**
     * Reads the first zip entry, which must be a file named game.iso with an unknown or expected
     * size, and streams it to the installing file while hashing. A second entry is rejected. Any
     * failure deletes the partial output.
     */
    fun extractImage(): File {
        val digest = MessageDigest.getInstance("SHA-256")
        var extractedBytes = 0L
        var lastProgress = 0L
        progress(DownloadProgress("Installing game", 0, manifest.imageSize))
        try {
            ZipInputStream(BufferedInputStream(FileInputStream(pending), 256 * 1024)).use { zip ->
                val entry = zip.nextEntry ?: error("The archive is empty.")
                require(!entry.isDirectory && entry.name == "game.iso") { "Unexpected archive contents." }
                require(entry.size == -1L || entry.size == manifest.imageSize) { "Unexpected image size." }
                FileOutputStream(extracted).use { output ->
                    val buffer = ByteArray(1024 * 1024)
                    while (true) {
                        checkActive()
                        val read = zip.read(buffer)
                        if (read < 0) break
                        // Checked before writing, so the output never grows past imageSize even if
                        // the entry expands further.
                        require(extractedBytes + read <= manifest.imageSize) {
                            "Archive expands beyond expected image size."
                        }
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        extractedBytes += read
                        val now = System.nanoTime()
                        // Progress is reported at most once per 150 ms.
                        if (now - lastProgress > 150_000_000L) {
                            lastProgress = now
                            progress(DownloadProgress("Installing game", extractedBytes, manifest.imageSize))
                        }
                    }
                    // Synced before closing so the bytes are on disk before run moves the file.
                    output.fd.sync()
                }
                require(zip.nextEntry == null) { "Unexpected extra archive entry." }
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // Both the exact length and the hash must match, so a stream that ends early fails as
            // well.
            require(extractedBytes == manifest.imageSize && actual == manifest.imageSha256) {
                "Installed image checksum does not match."
            }
        } catch (failure: Exception) {
            extracted.delete()
            throw failure
        }
        return extracted
    }

    /**
     * A part already counted as complete is accepted if its hash matches; otherwise it is reset to
     * zero and fetched again, for up to attemptLimit tries.
     */
    fun download(index: Int, part: DataPart, offset: Long) {
        checkActive()
        if (counts[index] == part.size && hash(pending, offset, part.size) == part.sha256) {
            emit("Downloading")
            return
        }
        if (counts[index] == part.size) {
            counts[index] = 0
            saveState(index, part, offset, 0)
        }
        var last: Exception? = null
        repeat(attemptLimit) { attempt ->
            checkActive()
            // Tries rotate through the part's URLs, e.g. with 3 URLs and 6 attempts the order is
            // 0, 1, 2, 0, 1, 2.
            val url = part.urls[attempt % part.urls.size]
            try {
                transfer(index, part, offset, url)
                checkActive()
                if (hash(pending, offset, part.size) == part.sha256) {
                    emit("Downloading")
                    return
                }
                // A checksum mismatch discards every byte of the part so the next try starts at
                // offset zero.
                counts[index] = 0
                saveState(index, part, offset, 0)
                throw IOException("Part checksum mismatch")
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                last = failure
                if (attempt < attemptLimit - 1) {
                    // Back off in small steps so cancellation stays responsive.
                    val steps = (1 shl attempt).coerceAtMost(8) * 5
                    repeat(steps) {
                        checkActive()
                        Thread.sleep(retryStepMillis)
                    }
                }
            }
        }
        // The message names only the class of the last failure.
        throw IOException(
            "Part ${index + 1} could not be verified after $attemptLimit attempts " +
                "(${last?.javaClass?.simpleName}). Resume to retry."
        )
    }

    /**
     * Resumes from counts[index] with a Range request and checks the status, Content-Range and
     * Content-Length against the part. It writes bytes sequentially at offset plus position and
     * checkpoints state every 4 MiB and on exit.
     */
    fun transfer(index: Int, part: DataPart, offset: Long, address: String) {
        val initialUrl = URL(address)
        val secure = initialUrl.protocol == "https"
        require(secure || (allowInsecureHttp && initialUrl.protocol == "http")) {
            "HTTPS is required unless HTTP is explicitly enabled."
        }
        require(initialUrl.userInfo == null) { "URL credentials are not supported." }
        var position = counts[index]
        val state = readState(index)
        // Weak ETags are dropped because If-Range requires a strong validator.
        val savedValidator = state.getProperty("etag")?.takeUnless { it.startsWith("W/") }
        // The saved ETag is trusted only if it came from this same URL, compared by hash.
        val sameSource = state.getProperty("source") == sha(address.toByteArray())
        val connection = (initialUrl.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 15_000
            // Identity encoding keeps the received bytes equal to file bytes, so ranges and
            // lengths line up.
            setRequestProperty("Accept-Encoding", "identity")
            if (position > 0) {
                setRequestProperty("Range", "bytes=$position-")
                if (sameSource && savedValidator != null) {
                    setRequestProperty("If-Range", savedValidator)
                }
            }
        }
        try {
            val status = connection.responseCode
            // connection.url is read after the response, so the scheme check applies to the final
            // URL after any redirect.
            require(connection.url.protocol == "https" || allowInsecureHttp) {
                "Insecure redirect refused."
            }
            // 416 means the requested range is invalid for the server's copy, so the part is reset
            // for the next try.
            if (status == 416) {
                counts[index] = 0
                saveState(index, part, offset, 0)
                throw IOException("Range no longer available")
            }
            if (status != 200 && status != 206) throw IOException("HTTP $status")
            val encoding = connection.getHeaderField("Content-Encoding")
            require(encoding == null || encoding.equals("identity", true)) {
                "Encoded response cannot be resumed."
            }
            val etag = connection.getHeaderField("ETag")
            if (status == 206) {
                val header = connection.getHeaderField("Content-Range") ?: ""
                val match = RANGE.matchEntire(header) ?: throw IOException("Missing Content-Range")
                // The range must run from the resume position to the part's last byte, e.g.
                // resuming a 4194304-byte part at 1048576 requires "bytes
                // 1048576-4194303/4194304".
                val (start, end, total) = match.destructured
                require(
                    start.toLong() == position &&
                        end.toLong() == part.size - 1 &&
                        total.toLong() == part.size
                ) { "Unexpected Content-Range" }
                if (position > 0 && sameSource && savedValidator != null && etag != savedValidator) {
                    // A replacement on the mirror must not be mixed with older bytes.
                    counts[index] = 0
                    saveState(index, part, offset, 0)
                    throw IOException("ETag changed")
                }
            } else if (position > 0) {
                // A full response restarts the part from the beginning.
                position = 0
                counts[index] = 0
                saveState(index, part, offset, 0)
            }
            val length = connection.getHeaderFieldLong("Content-Length", -1)
            // An advertised length must equal the bytes still missing from the part.
            require(length == -1L || length == part.size - position) { "Unexpected response length" }
            RandomAccessFile(pending, "rw").use { file ->
                file.seek(offset + position)
                val buffer = ByteArray(256 * 1024)
                var lastSaved = position
                try {
                    connection.inputStream.use { input ->
                        while (position < part.size) {
                            checkActive()
                            // Reads are capped at the bytes remaining, so writing never spills
                            // into the next part's region.
                            val wanted = minOf(buffer.size.toLong(), part.size - position).toInt()
                            val read = input.read(buffer, 0, wanted)
                            if (read < 0) throw IOException("Connection ended before the part was complete")
                            file.write(buffer, 0, read)
                            position += read
                            // Synchronized with emit's sum so progress reads a consistent array.
                            synchronized(counts) { counts[index] = position }
                            // Syncing before saveState keeps a state file from claiming bytes that
                            // are not yet on disk.
                            if (position - lastSaved >= 4L * 1024 * 1024) {
                                file.fd.sync()
                                saveState(index, part, offset, position, etag, address)
                                lastSaved = position
                            }
                            emit("Downloading")
                        }
                        // One extra byte after the part's end is treated as a failure.
                        if (input.read() != -1) throw IllegalStateException("Response exceeds part size")
                    }
                } finally {
                    // Runs on error and cancellation too, so bytes already written survive for the
                    // next resume.
                    file.fd.sync()
                    saveState(index, part, offset, position, etag, address)
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Synchronized because several workers call it; calls within 150 ms of the last report are
     * dropped.
     */
    @Synchronized
    fun emit(stage: String) {
        val now = System.nanoTime()
        if (now - lastNotify < 150_000_000L) return
        lastNotify = now
        val downloaded = synchronized(counts) { counts.sum() }
        val elapsed = (now - started).coerceAtLeast(1)
        // Bytes resumed from earlier runs are excluded. For example, 30 MiB fetched in 2 s gives
        // about 15 MiB/s. Counted in Double, as bytes times 10^9 pass Long past about 8.6 GiB.
        val speed = ((downloaded - initial).coerceAtLeast(0) * 1e9 / elapsed).toLong()
        progress(DownloadProgress(stage, downloaded, manifest.size, speed))
    }

    /**
     * A missing or unreadable state file yields empty properties, so the key never matches and the
     * part starts from zero.
     */
    fun readState(index: Int): Properties = Properties().apply {
        runCatching { FileInputStream(File(dir, "part-$index.state")).use(::load) }
    }

    /**
     * Ties saved progress to the part's position, size and hash in the current manifest.
     */
    fun key(part: DataPart, offset: Long) = "$offset:${part.size}:${part.sha256}"

    /**
     * Writes to a temporary file, syncs it and atomically renames it, so readers see either the
     * old or the new complete state. Calls without etag and source store neither, which turns off
     * If-Range for the next resume.
     */
    fun saveState(index: Int, part: DataPart, offset: Long, bytes: Long, etag: String? = null, source: String? = null) {
        val value = Properties().apply {
            setProperty("key", key(part, offset))
            setProperty("bytes", bytes.toString())
            etag?.let { setProperty("etag", it) }
            source?.let { setProperty("source", sha(it.toByteArray())) }
        }
        val temporary = File(dir, "part-$index.tmp")
        FileOutputStream(temporary).use {
            value.store(it, null)
            it.fd.sync()
        }
        Files.move(
            temporary.toPath(),
            File(dir, "part-$index.state").toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }

    /**
     * Hashes size bytes starting at offset, checking for cancellation per megabyte. A file that
     * ends early makes it return without a digest, so comparison with a manifest hash fails.
     */
    fun hash(file: File, offset: Long, size: Long): String {
        val digest = MessageDigest.getInstance("SHA-256")
        RandomAccessFile(file, "r").use { random ->
            random.seek(offset)
            val buffer = ByteArray(1024 * 1024)
            var remaining = size
            while (remaining > 0) {
                checkActive()
                val read = random.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                if (read < 0) return ""
                digest.update(buffer, 0, read)
                remaining -= read
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
