package com.renrivio.haku_x

import android.app.Application
import com.renrivio.haku_x.data.Logs
import com.renrivio.haku_x.input.InputCapture
import java.io.File

class HakuXApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Key events carry no context; gamepad ports and bindings are read through the app's.
        InputCapture.app = this
        // onCreate runs once in every process, including :native; only the main process, named
        // after the package, starts logging and sweeps the perf maps.
        if (getProcessName() == packageName) {
            Logs.startApp(this)
            dropPerfMaps()
        }
    }

    /**
     * Deletes the `perf-<pid>.map` files in [filesDir] whose process no longer exists.
     * Runs on a background thread.
     */
    fun dropPerfMaps() {
        Thread {
            filesDir.listFiles { _, name ->
                name.startsWith("perf-") && name.endsWith(".map")
            }?.forEach { map ->
                val pid = map.name.removePrefix("perf-").removeSuffix(".map")
                // /proc/<pid> only exists while that process is alive, so live maps are kept.
                if (!File("/proc/$pid").exists()) map.delete()
            }
        }.start()
    }
}
