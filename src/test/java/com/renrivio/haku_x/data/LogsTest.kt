/*
 * Checks application start-up: onCreate writes a log that begins with "started ", contains an
 * Android line and names the recorded exit of the native process, and it deletes the perf map file
 * of a process that no longer runs while keeping this JVM's own. waitFor is the shared polling
 * helper, needed because this work finishes away from the test thread.
 */
package com.renrivio.haku_x.data

import android.app.ActivityManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renrivio.haku_x.HakuXApplication
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LogsTest {
    @Test fun startedAppWritesItsLogAndSweepsPerfMaps() {
        val app = ApplicationProvider.getApplicationContext<HakuXApplication>()
        // Records an exit of the ":native" process with pid 4242, which the written log has to
        // mention.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo("com.renrivio.haku_x:native", 4242, 6, 0)
        // no pid reaches 999999999; this JVM is alive
        val dead = File(app.filesDir, "perf-999999999.map").apply { writeText("") }
        val own = File(app.filesDir, "perf-${ProcessHandle.current().pid()}.map").apply { writeText("") }
        // Robolectric already ran onCreate before the test body, so it is called again once the
        // exit record and map files exist.
        app.onCreate()
        val log = waitFor { File(app.filesDir, "logs").listFiles()?.map { it.readText() }?.firstOrNull { "pid 4242" in it } }
        assertTrue(log, log.startsWith("started ") && "\nAndroid " in log && "exit: com.renrivio.haku_x:native" in log)
        waitFor { true.takeIf { !dead.exists() } }
        assertTrue(own.exists())
    }
}

fun <T> waitFor(f: () -> T?): T {
    // Polls up to 500 times at 10 ms, about five seconds, and returns the first non-null result;
    // null means not yet.
    repeat(500) { f()?.let { return it }; Thread.sleep(10) }
    throw AssertionError("timed out")
}
