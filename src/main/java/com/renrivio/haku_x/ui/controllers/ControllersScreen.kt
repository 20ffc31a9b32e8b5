package com.renrivio.haku_x.ui.controllers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrivio.haku_x.apkvision.Ink
import com.renrivio.haku_x.apkvision.Lime
import com.renrivio.haku_x.apkvision.Muted
import com.renrivio.haku_x.input.Bindable
import com.renrivio.haku_x.input.InputCapture

/** A full-screen settings page with the launcher's backdrop, a title and Back. */
@Composable
fun SettingsPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF18271D), Ink)))
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            TextButton(onBack) { Text("Back") }
        }
        content()
    }
}

@Composable
fun ControllersScreen(onBack: () -> Unit, onConfigure: (Int) -> Unit) {
    val context = LocalContext.current
    val pads = remember { InputCapture.gamepads() }
    var ports by remember { mutableStateOf(InputCapture.ports(context)) }
    SettingsPage("Controllers", onBack) {
        Text(if (pads.isEmpty()) "No gamepad connected." else "Choose the gamepad that drives each port.", color = Muted)
        ports.forEachIndexed { port, current ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Port ${port + 1}", color = Lime, fontWeight = FontWeight.Bold)
                FlowRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    (listOf(null) + pads).forEach { pad ->
                        FilterChip(
                            selected = current?.id == pad?.id,
                            onClick = { InputCapture.choose(context, port, pad); ports = InputCapture.ports(context) },
                            label = { Text(pad?.name ?: "None") },
                        )
                    }
                }
                OutlinedButton({ onConfigure(port) }) { Text("Configure") }
            }
        }
    }
}

@Composable
fun ControllerMappingScreen(port: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    // Bumped on each change, so the bindings are read again.
    var version by remember { mutableIntStateOf(0) }
    var waitingFor by remember { mutableStateOf<Bindable?>(null) }
    val bindings = remember(version) { InputCapture.bindables.associateWith { InputCapture.binding(context, port, it) } }
    // Leaving the screen ends the wait, so no later press is lost to it.
    DisposableEffect(Unit) { onDispose { InputCapture.waiting = null } }
    SettingsPage("Port ${port + 1} mapping", onBack) {
        Text("Choose a control, then press its button or move its stick or trigger on the gamepad.", color = Muted)
        bindings.forEach { (b, inputs) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        waitingFor = b
                        InputCapture.waiting = { event ->
                            InputCapture.capture(event, b.stick)?.let { input ->
                                InputCapture.waiting = null
                                InputCapture.bind(context, port, b, input)
                                waitingFor = null
                                version++
                            }
                        }
                    }
                    .padding(vertical = 6.dp),
            ) {
                Text(b.label, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                if (waitingFor == b) Text("Press a button…", color = Lime)
                else Text(inputs.joinToString(" or ") { InputCapture.describe(it, b.stick) }, color = Muted)
            }
        }
        TextButton({
            InputCapture.waiting = null
            InputCapture.bind(context, port, null, null)
            waitingFor = null
            version++
        }) { Text("Reset to standard gamepad keys") }
    }
}
