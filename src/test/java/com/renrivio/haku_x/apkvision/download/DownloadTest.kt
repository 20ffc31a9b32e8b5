/*
 * Tests the download engine and its model against a local HttpServer that serves byte arrays by
 * path, answers "bytes=N-" requests with 206 and the rest, logs each request's path and Range
 * header, and can stall a body halfway on a latch. serve splits data into parts and builds a
 * matching DataManifest, and engine builds a DownloadEngine with two attempts and 1 ms retry
 * steps. idleUntil advances the main looper so the model's status updates get through. The tests
 * cover manifest refusal, raw and zipped installs, pause and resume with a ranged request, and
 * failure after the attempt limit.
 */
package com.renrivio.haku_x.apkvision.download

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DownloadTest {
    @get:Rule val dir = TemporaryFolder()
    private val files = HashMap<String, ByteArray>()
    /**
     * Synchronized because the server handles requests on a thread pool while the test thread
     * reads the list.
     */
    private val requests = Collections.synchronizedList(ArrayList<String>())
    // A path held here stops its body halfway until the latch is released.
    private val held = HashMap<String, CountDownLatch>()
    // Serves files, and "bytes=N-" ranges of them as 206 responses.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files.getValue(exchange.requestURI.path)
            val range = exchange.requestHeaders.getFirst("Range")
            requests += "${exchange.requestURI.path} $range"
            // "bytes=1000-" gives from = 1000; a request without Range starts at 0.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
            // The declared length is what remains from the offset: a 1000-byte body asked from 400
            // is sent as 600 bytes.
            exchange.sendResponseHeaders(if (range == null) 200 else 206, (body.size - from).toLong())
            // A paused client hangs up mid-body.
            runCatching {
                exchange.responseBody.use { out ->
                    val half = (body.size - from) / 2
                    out.write(body, from, half)
                    // flush pushes the first half to the client, so it can report progress while
                    // the handler waits on the latch.
                    held[exchange.requestURI.path]?.run { out.flush(); await() }
                    out.write(body, from + half, body.size - from - half)
                }
            }
            // runCatching swallows the write error when the client has hung up, and close still
            // ends the exchange.
            exchange.close()
        }
        // A cached pool lets a stalled request wait without blocking the requests that follow it.
        executor = Executors.newCachedThreadPool()
        start()
    }

    @After fun stop() = server.stop(0)

    /**
     * The server was bound to port 0, so the system picked a free port, which is read back here.
     */
    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** Serves [data] as [count] parts and describes them, with [image] as the installed result. */
    private fun serve(name: String, data: ByteArray, count: Int, format: String = "raw-concat", image: ByteArray = data): DataManifest {
        // Ceiling division: 300,000 bytes in 3 parts gives a step of 100,000, and 1000 bytes in 3
        // gives 334, so the parts are 334, 334 and 332 bytes.
        val step = (data.size + count - 1) / count
        val parts = (0 until count).map { i ->
            files["/$name$i"] = data.copyOfRange(i * step, minOf(data.size, i * step + step))
            DataPart(files.getValue("/$name$i").size.toLong(), DownloadEngine.sha(files.getValue("/$name$i")), listOf(url("/$name$i")))
        }
        // image defaults to data, so a raw-concat manifest describes the installed image as the
        // data itself, while zip tests pass the unzipped bytes.
        return DataManifest("1", data.size.toLong(), DownloadEngine.sha(data), parts, format, image.size.toLong(), DownloadEngine.sha(image))
    }

    private fun engine(manifest: DataManifest, insecure: Boolean = true, progress: (DownloadProgress) -> Unit = {}) =
        DownloadEngine(File(dir.root, manifest.format), manifest, progress, insecure, attemptLimit = 2, retryStepMillis = 1)

    private fun idleUntil(done: () -> Boolean) {
        // Each pass runs the main-looper tasks due within 10 ms of Robolectric time; there is no
        // limit on passes.
        while (!done()) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
    }

    /**
     * A zip holding a single entry, game.iso, with the image as its content.
     */
    private fun zip(image: ByteArray) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("game.iso")); it.write(image) }
    }.toByteArray()

    @Test fun modelShowsWhyTheManifestIsRefused() {
        files["/manifest.json"] = """{"schema":1,"format":"raw-concat","titleId":"4D530004"}""".toByteArray()
        val model = DownloadModel(ApplicationProvider.getApplicationContext())
        fun start(insecure: Boolean): String {
            model.start(url("/manifest.json"), insecure)
            idleUntil { !model.status.value.running }
            return model.status.value.message
        }
        // Without insecure, the http URL is refused with the HTTPS hint; with it allowed, the
        // manifest is read and its titleId fails the game check.
        assertEquals("Enter an HTTPS manifest URL, or enable HTTP.", start(false))
        assertEquals("This manifest is for a different game.", start(true))
    }

    @Test fun installsRawAndZippedDataFromSeveralParts() {
        // A seeded Random gives the same bytes on every run.
        val image = Random(1).nextBytes(300_000)
        assertArrayEquals(image, engine(serve("raw", image, 3)).run().readBytes())
        // The parts split the zipped bytes, while the expected installed file is the unzipped
        // image.
        assertArrayEquals(image, engine(serve("zip", zip(image), 3, "zip-concat", image)).run().readBytes())
    }

    @Test fun pauseStopsARunningDownloadAndResumeAsksForTheRest() {
        // The image entry names the verified release, so the manifest passes; the small made image
        // is then refused only at its checksum, after every part was downloaded and checked.
        val data = serve("part", zip(Random(2).nextBytes(1 shl 20)), 1, "zip-concat")
        files["/manifest.json"] = """{"schema":1,"format":"zip-concat","titleId":"5553000C","version":"1",
            "totalSize":${data.size},"sha256":"${data.sha256}","partCount":1,
            "parts":[{"size":${data.size},"sha256":"${data.sha256}","urls":["${url("/part0")}"]}],
            "image":{"name":"game.iso","size":3993370624,
            "sha256":"2912be876b3a85b58794d431a2a09a385d4158343b2f2783f9fb745de9eac0b2"}}""".toByteArray()
        // The first response for /part0 stops halfway until this latch is released.
        held["/part0"] = CountDownLatch(1)
        val model = DownloadModel(ApplicationProvider.getApplicationContext())
        model.start(url("/manifest.json"), true)
        // Progress appears once bytes of the part have arrived, so the pause lands mid-download.
        idleUntil { model.status.value.progress != null }
        model.pause()
        // Releasing the latch lets the held handler finish, so the server thread is not left
        // blocked.
        held.getValue("/part0").countDown()
        idleUntil { !model.status.value.running }
        assertEquals("Paused. Verified parts and partial downloads are kept.", model.status.value.message)
        model.start(url("/manifest.json"), true)
        idleUntil { !model.status.value.running }
        assertEquals("Installed image checksum does not match.", model.status.value.message)
        // Index 1 is the first request for the part, made without Range; index 3, after the second
        // manifest fetch, asks only for the bytes after those kept.
        assertEquals("/part0 null", requests[1])
        assertTrue(requests.toString(), requests[3].matches(Regex("/part0 bytes=[1-9][0-9]*-")))
    }

    @Test fun failsAfterItsAttemptsAndRefusesHttpUnlessAllowed() {
        // Each part's hash is replaced, so the served bytes can never verify.
        val manifest = serve("bad", ByteArray(1000), 1).let { it.copy(parts = it.parts.map { part -> part.copy(sha256 = "0".repeat(64)) }) }
        // With HTTP refused, the URL fails before any request is sent, which shows as
        // IllegalArgumentException in the message and no logged requests.
        val refused = assertThrows(IOException::class.java) { engine(manifest, insecure = false).run() }
        assertEquals("Part 1 could not be verified after 2 attempts (IllegalArgumentException). Resume to retry.", refused.message)
        assertEquals(0, requests.size)
        // With HTTP allowed, each of the two attempts downloads the part and fails its hash, which
        // gives two requests.
        val failed = assertThrows(IOException::class.java) { engine(manifest).run() }
        assertEquals("Part 1 could not be verified after 2 attempts (IOException). Resume to retry.", failed.message)
        assertEquals(2, requests.size)
    }
}
