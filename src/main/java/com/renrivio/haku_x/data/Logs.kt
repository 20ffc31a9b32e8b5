package com.renrivio.haku_x.data

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.DocumentsContract
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The app's own logs: one file per run in files/logs, exported as one ZIP. */
object Logs {
    private fun folder(context: Context) = File(context.filesDir, "logs")

    private fun stamp() = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())

    /** Starts this run's log: when, on what, why earlier runs ended, and the app's logcat lines. */
    fun startApp(app: Application) {
        val log = File(folder(app), "run-${stamp()}.log")
        Thread {
            runCatching {
                log.parentFile!!.mkdirs()
                val exits = if (Build.VERSION.SDK_INT < 30) emptyList() else
                    app.getSystemService(ActivityManager::class.java)
                        ?.getHistoricalProcessExitReasons(app.packageName, 0, 0).orEmpty()
                        .map { "exit: ${it.processName} pid ${it.pid} at ${Date(it.timestamp)} reason ${it.reason} status ${it.status} ${it.description ?: ""}" }
                log.writeText(
                    "started ${Date()}\ndevice ${Build.MANUFACTURER} ${Build.MODEL}\n" +
                        "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" +
                        exits.joinToString("") { "$it\n" },
                )
            }.onFailure { Log.w("APKVISION", "log not started", it) }
            // Only devices have logcat; elsewhere this fails and the log keeps the lines above.
            runCatching {
                val p = ProcessBuilder("logcat", "-d", "--pid=${Process.myPid()}").redirectErrorStream(true).start()
                p.inputStream.use { input -> log.appendBytes(input.readBytes()) }
            }
        }.start()
    }

    /** Writes the log folder as one ZIP into the picked [tree]; its name, or null when it could not. */
    fun export(context: Context, tree: Uri): String? = runCatching {
        val name = "hakux-logs-${stamp()}.zip"
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val doc = DocumentsContract.createDocument(context.contentResolver, parent, "application/zip", name)!!
        context.contentResolver.openFileDescriptor(doc, "w")!!.use { fd ->
            ZipOutputStream(FileOutputStream(fd.fileDescriptor)).use { zip ->
                folder(context).listFiles()?.sorted()?.forEach { f ->
                    zip.putNextEntry(ZipEntry(f.name))
                    f.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        }
        name
    }.onFailure { Log.w("APKVISION", "log export failed", it) }.getOrNull()
}
