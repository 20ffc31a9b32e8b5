/*
 * Shows the game-data download screen, driven by DownloadModel's status flow: the progress bar,
 * the speed line and which controls are enabled all follow its running, message and progress
 * fields. The address and HTTP choice are copied from the model once and edited locally. They
 * return to the model only through start or saveAddress. A finished install is handed on once
 * through onInstalled.
 */
package com.renrivio.haku_x.apkvision

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrivio.haku_x.apkvision.download.DownloadModel

@Composable
fun DownloadScreen(
    onInstalled: (Uri) -> Unit,
    model: DownloadModel = viewModel(),
) {
    val state by model.status.collectAsState()
    // Seeded from the model only on first composition, so later changes to model.address do not
    // reach this field; edits stay local until started or saved.
    var address by remember { mutableStateOf(model.address) }
    var allowHttp by remember { mutableStateOf(model.allowHttp) }
    var showAddress by remember { mutableStateOf(false) }
    // Keyed on installed, so it reruns only when that value changes; a null value makes the let
    // skip. consumeInstalled is called before the Uri is passed to onInstalled.
    LaunchedEffect(state.installed) {
        state.installed?.let { archive ->
            model.consumeInstalled()
            onInstalled(archive)
        }
    }

    Text("Game data", style = MaterialTheme.typography.headlineMedium)
    Text(
        "Download and install Splinter Cell. Files are checked automatically, " +
            "and interrupted downloads resume where they stopped.",
    )
    Text(state.message)
    state.progress?.let { progress ->
        LinearProgressIndicator(progress = { progress.fraction }, modifier = Modifier.fillMaxWidth())
        // Integer division by 1,048,576 drops the remainder, so 1,572,864 bytes shows as 1 MB.
        Text(
            "${(progress.fraction * 100).toInt()}%  ·  " +
                "${progress.bytes / 1_048_576} / ${progress.total / 1_048_576} MB",
        )
        // Requiring a positive rate keeps the estimate below from dividing by zero.
        if (state.running && progress.bytesPerSecond > 0) {
            val speed = "%.1f".format(progress.bytesPerSecond / 1_048_576.0)
            // For example, 50 MiB left at 5 MiB per second gives 10 seconds.
            val remaining = (progress.total - progress.bytes) / progress.bytesPerSecond
            Text("$speed MB/s  ·  about $remaining seconds left")
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Disabled while a download runs or while the address is blank.
        Button(
            onClick = { model.start(address, allowHttp) },
            enabled = !state.running && address.isNotBlank(),
        ) {
            Text("Download and install")
        }
        if (state.running) {
            OutlinedButton(onClick = model::pause) { Text("Pause") }
        }
    }
    TextButton(onClick = { showAddress = !showAddress }) {
        Text(if (showAddress) "Hide download settings" else "Download settings")
    }
    if (showAddress) {
        // The settings are locked while running, so they cannot change in the middle of a
        // download.
        OutlinedTextField(
            value = address,
            onValueChange = { address = it },
            label = { Text("Download address") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.running,
            singleLine = true,
        )
        Row {
            Checkbox(
                allowHttp,
                { allowHttp = it },
                enabled = !state.running,
            )
            Text("Allow HTTP for this download", Modifier.padding(top = 12.dp))
        }
        // Stores the settings without starting a download.
        OutlinedButton(
            onClick = { model.saveAddress(address, allowHttp) },
            enabled = !state.running,
        ) { Text("Save download settings") }
    }
    Text(
        "You can close the app and resume later. Game saves are stored separately from downloaded data.",
        style = MaterialTheme.typography.bodySmall,
    )
}
