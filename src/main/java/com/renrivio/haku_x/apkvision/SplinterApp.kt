/*
 * Composes the launcher's whole interface. SplinterApp keeps a string screen key in remembered
 * state. Some keys open full-screen destinations; the remaining keys share one scrolling frame
 * with a header. Game files come from the document picker or the download page and all go to
 * LauncherModel.verify, whose status flow drives the home view, the settings buttons and the
 * progress bar. GraphicsSettings and TouchSettings copy their preferences into local state once,
 * write each change straight back, and share Toggle for their switches. One nullable message
 * string, set by the log export, shows an alert dialog over whichever screen is current.
 */
package com.renrivio.haku_x.apkvision

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.overlay.TouchPrefs
import com.renrivio.haku_x.ui.controllers.ControllerMappingScreen
import com.renrivio.haku_x.ui.controllers.ControllersScreen
import com.renrivio.haku_x.ui.controls.ControlsEditorScreen
import com.renrivio.haku_x.ui.driver.GpuDriverScreen
import com.renrivio.haku_x.ui.hdd.HddScreen
import kotlinx.coroutines.launch

/**
 * Shared palette used by the dark colour scheme below and by text that sets its colour directly.
 */
val Lime = Color(0xFFB2EF73)
val Ink = Color(0xFF09110F)
val Muted = Color(0xFF9DAFA4)
val Surface = Color(0xFF14211B)

/**
 * The default model comes from viewModel(), so it is scoped to the hosting owner rather than to
 * this composition. The caller's onPlay is never called directly; it is handed to
 * model.playOrRefresh, and only when the model already holds a file uri.
 */
@Composable
fun SplinterApp(
    onPlay: (Uri) -> Unit,
    model: LauncherModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status by model.status.collectAsState()
    // The screen key selects what is shown. "home" is the only key that turns the back handler
    // off. Any key not matched by the outer when falls into the shared frame in its else branch.
    val screen = remember { mutableStateOf("home") }
    // Stays -1 until ControllersScreen reports a port. The "mapping" screen reads whatever value
    // it holds when it opens.
    val mappingPort = remember { mutableIntStateOf(-1) }
    // Non-null text here shows the alert dialog at the end of the theme block. Setting it back to
    // null hides the dialog.
    val error = remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.verify(uri)
    }
    // Launched with a null starting location from the diagnostics page, so the system picker opens
    // at its own default folder.
    val logExport = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { tree ->
        if (tree != null) scope.launch {
            // On success the returned string is shown in the message dialog, a failed (null) export
            // is told there too. Any thrown error becomes the dialog text instead, so a failed
            // export never crashes the screen.
            runCatching { exportLogs(context, tree) }
                .onSuccess { error.value = it ?: "Could not export the report." }
                .onFailure { error.value = "Could not export logs: ${it.message}" }
        }
    }
    // Back from the mapping screen returns to the controller list; every other screen goes home.
    BackHandler(enabled = screen.value != "home") {
        // Traced cases: "mapping" returns to "controllers", while "settings", "driver" and "saves"
        // all go to "home". The on-screen back callback of the driver screen leads to "settings"
        // instead.
        screen.value = if (screen.value == "mapping") "controllers" else "home"
    }
    // Only these roles are overridden. Every other role keeps the defaults of darkColorScheme.
    val colours = darkColorScheme(
        primary = Lime,
        onPrimary = Ink,
        secondary = Lime,
        secondaryContainer = Color(0xFF2D4930),
        onSecondaryContainer = Lime,
        background = Ink,
        surface = Ink,
        surfaceVariant = Surface,
        onSurfaceVariant = Muted,
        outline = Color(0xFF34483A),
    )
    MaterialTheme(colorScheme = colours) {
        // Text without an explicit colour picks up onBackground from this provider rather than the
        // ambient default.
        CompositionLocalProvider(
            LocalContentColor provides MaterialTheme.colorScheme.onBackground,
        ) {
        // These branches own their full layout, and each supplies its own return target:
        // controllers, driver and layout go back to "settings", while saves goes to "home".
        when (screen.value) {
            "controllers" -> ControllersScreen(
                onBack = { screen.value = "settings" },
                onConfigure = { port -> mappingPort.intValue = port; screen.value = "mapping" },
            )
            "driver" -> GpuDriverScreen({ screen.value = "settings" })
            "layout" -> ControlsEditorScreen { screen.value = "settings" }
            "home" -> LauncherHome(
                state = status,
                onPlay = {
                    val uri = model.files.uri ?: return@LauncherHome
                    scope.launch { model.playOrRefresh(uri, onPlay) }
                },
                onDownload = { screen.value = "download" },
                onImport = { picker.launch(arrayOf("*/*")) },
                onSaves = { screen.value = "saves" },
                onSettings = { screen.value = "settings" },
                onWebsite = {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://launcher.example"),
                        ),
                    )
                },
            )
            "saves" -> HddScreen({ screen.value = "home" })
            "mapping" -> ControllerMappingScreen(mappingPort.intValue) { screen.value = "controllers" }
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color(0xFF18271D), Ink)))
                    .safeDrawingPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 28.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The background is applied before safeDrawingPadding, so the gradient reaches
                // behind the system bars. Scrolling is applied before the inner padding, so the
                // padding scrolls with the content. In the header, the long title takes the
                // leftover width through weight(1f) and ellipsizes on one line, so the Back button
                // is never pushed off.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("APK", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    Text("VISION", color = Lime, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    Text(
                        text = "SPLINTER CELL   /   APKVISION",
                        color = Muted,
                        fontSize = 10.sp,
                        letterSpacing = 2.sp,
                        textAlign = TextAlign.End,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 12.dp),
                    )
                    // The Back button jumps straight to "home", even from pages reached through
                    // settings such as diagnostics or about.
                    if (screen.value != "home") {
                        TextButton(onClick = { screen.value = "home" }) { Text("Back") }
                    }
                }
                // A key with no branch here shows only the header row. "touch" shows the same
                // TouchSettings content that settings embeds. The download page verifies the
                // chosen uri and then returns home.
                when (screen.value) {
                    "touch" -> TouchSettings(
                        onLayout = { screen.value = "layout" },
                        onController = { screen.value = "controllers" },
                    )
                    "download" -> DownloadScreen({ uri -> model.verify(uri); screen.value = "home" })
                    "diagnostics" -> {
                        Text("Diagnostics", style = MaterialTheme.typography.headlineMedium)
                        // The Build fields are read when this text is composed, so they show the
                        // running device.
                        Text(
                            "${Build.MANUFACTURER} ${Build.MODEL}\nAndroid ${Build.VERSION.RELEASE} · ARM64\nhakuX 1.3.0 · a90f01e\nLauncher 1.0",
                            color = Muted,
                        )
                        Text(
                            "Logs stay on this device. Export creates a ZIP with launch, graphics, audio and process-exit information. Review it before sharing.",
                        )
                        Button({ logExport.launch(null) }) { Text("Export Logs…") }
                    }
                    "about" -> {
                        Text("Splinter Cell · APKVISION", style = MaterialTheme.typography.headlineMedium)
                        Text(
                            "Version 1.0\nEngine: hakuX 1.3.0 · a90f01e\n\nBased on hakuX by jdoe and contributors, licensed under GNU GPL v3 or later. The modified launcher and controls retain the same license.\n\nGame data is imported separately. Tom Clancy’s Splinter Cell and associated marks belong to their respective owners.",
                            color = Muted,
                        )
                        // The source link opens an ACTION_VIEW intent through the platform, the
                        // same way as the website link on home.
                        TextButton({
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://source.example/engine/tree/v1.3.0"),
                                ),
                            )
                        }) { Text("Source code") }
                    }
                    "settings" -> {
                        Text("Settings", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        // maxWidth is measured inside the 28dp side padding. For example, a
                        // 900dp-wide window gives 844dp, which is above 650, so graphics and touch
                        // sit side by side with about 408dp each after the 28dp gap. A 400dp
                        // window gives 344dp and stacks them with a divider.
                        BoxWithConstraints(Modifier.fillMaxWidth()) {
                            if (maxWidth > 650.dp) {
                                Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.Top) {
                                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                        // Gives both settings blocks bodyMedium as their default
                                        // text style without changing the composables themselves.
                                        ProvideTextStyle(MaterialTheme.typography.bodyMedium) {
                                            GraphicsSettings { screen.value = "driver" }
                                        }
                                    }
                                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                        ProvideTextStyle(MaterialTheme.typography.bodyMedium) {
                                            TouchSettings({ screen.value = "layout" }, { screen.value = "controllers" })
                                        }
                                    }
                                }
                            } else {
                                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                                    ProvideTextStyle(MaterialTheme.typography.bodyMedium) {
                                        GraphicsSettings { screen.value = "driver" }
                                    }
                                    HorizontalDivider()
                                    ProvideTextStyle(MaterialTheme.typography.bodyMedium) {
                                        TouchSettings({ screen.value = "layout" }, { screen.value = "controllers" })
                                    }
                                }
                            }
                        }
                        HorizontalDivider(Modifier.padding(vertical = 10.dp))
                        Text("GAME DATA & TOOLS", color = Lime, fontWeight = FontWeight.Bold)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            OutlinedButton({ screen.value = "download" }) { Text("Download") }
                            // Import is disabled while a check runs, so a second verify cannot
                            // start mid-check. Verify also requires status.ready, and its click
                            // still does nothing if the model holds no uri.
                            OutlinedButton({ picker.launch(arrayOf("*/*")) }, enabled = !status.checking) { Text("Import GCZ") }
                            OutlinedButton({ model.files.uri?.let(model::verify) }, enabled = status.ready && !status.checking) { Text("Verify") }
                            OutlinedButton({ screen.value = "diagnostics" }) { Text("Diagnostics") }
                            OutlinedButton({ screen.value = "about" }) { Text("About") }
                        }
                        Text(status.message, color = Muted)
                        // The bar appears only while checking. The progress lambda reads
                        // status.progress on each draw.
                        if (status.checking) {
                            LinearProgressIndicator(progress = { status.progress }, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
        // Placed outside the screen switch, so the dialog overlays whichever screen is current.
        // Both dismissing it and pressing OK clear the text.
        error.value?.let {
            AlertDialog(
                onDismissRequest = { error.value = null },
                confirmButton = { TextButton(onClick = { error.value = null }) { Text("OK") } },
                title = { Text("Message") },
                text = { Text(it) },
            )
        }
        }
    }
}

/**
 * Creates AppPrefs once per entry into composition and seeds local state from it once. Each click
 * then updates the local state and the stored preference together, so the chips and switches never
 * re-read prefs. The stored values only take effect at the next game launch.
 */
@Composable
fun GraphicsSettings(onDriver: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { AppPrefs(context) }
    var scale by remember { mutableIntStateOf(prefs.renderScale) }
    var aspect by remember { mutableStateOf(prefs.aspectRatio) }
    var fps by remember { mutableStateOf(prefs.showFps) }
    var async by remember { mutableStateOf(prefs.asyncShaders) }
    Text("GRAPHICS", color = Lime, fontWeight = FontWeight.Bold)
    Text("Graphics apply at the next game launch.", color = Muted, style = MaterialTheme.typography.bodySmall)
    // Three chips, for scales 1, 2 and 3. A stored scale outside that range leaves none of them
    // selected.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        (1..3).forEach { value ->
            FilterChip(
                selected = scale == value,
                onClick = { scale = value; prefs.renderScale = value },
                label = { Text("$value× resolution") },
            )
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The stored aspect value is the first string of each pair, and the second string is only
        // the label. A saved value that matches none of the three keys selects no chip.
        listOf("stretch" to "Fill screen", "4:3" to "Original 4:3", "16:9" to "16:9").forEach { (value, label) ->
            FilterChip(
                selected = aspect == value,
                onClick = { aspect = value; prefs.aspectRatio = value },
                label = { Text(label) },
            )
        }
    }
    Text(
        "Fill screen stretches the original picture to your display. Original 4:3 keeps its proportions.",
        color = Muted,
        style = MaterialTheme.typography.bodySmall,
    )
    // Both switches use the same pattern: update the local copy, then write the preference
    // immediately.
    Toggle("Show FPS", fps) { fps = it; prefs.showFps = it }
    Toggle("Asynchronous shader compilation", async) { async = it; prefs.asyncShaders = it }
    Button(onDriver) { Text("GPU driver manager") }
    Text("Note 12 Pro: use Turnip 26.0.0 R8. The driver is installed inside this app.", color = Muted, style = MaterialTheme.typography.bodySmall)
}

/**
 * Loads TouchPrefs once and holds an immutable copy that each change replaces via copy. Toggles
 * save at once, while sliders update the copy on every drag step and save only in
 * onValueChangeFinished. The wide and narrow settings layouts compose separate instances, each
 * with its own loaded copy.
 */
@Composable
fun TouchSettings(onLayout: () -> Unit, onController: () -> Unit) {
    val context = LocalContext.current
    var touch by remember { mutableStateOf(TouchPrefs.load(context)) }
    Text("CONTROLS", color = Lime, fontWeight = FontWeight.Bold)
    Text("Touch empty space on the left to move; drag on the right to look. Buttons take priority.", color = Muted, style = MaterialTheme.typography.bodySmall)
    Toggle("Floating left stick", touch.floatingMove) { touch = touch.copy(floatingMove = it); touch.save(context) }
    Toggle("Swipe to look", touch.swipeLook) { touch = touch.copy(swipeLook = it); touch.save(context) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(onLayout) { Text("Customise layout") }
        OutlinedButton(onController) { Text("Controllers") }
    }
    // Two decimals, for example a sensitivity of 1.5 reads "1.50×". The slider limits the value to
    // 0.25 through 2.
    Text("Camera sensitivity · ${"%.2f".format(touch.sensitivity)}×")
    Slider(value = touch.sensitivity, onValueChange = { touch = touch.copy(sensitivity = it) }, valueRange = 0.25f..2f, onValueChangeFinished = { touch.save(context) })
    // toInt truncates, so a deadzone of 0.125 shows as 12%. The slider caps the deadzone at 0.30,
    // which shows as 30%.
    Text("Stick deadzone · ${(touch.deadzone * 100).toInt()}%")
    Slider(value = touch.deadzone, onValueChange = { touch = touch.copy(deadzone = it) }, valueRange = 0f..0.30f, onValueChangeFinished = { touch.save(context) })
    Toggle("Invert camera horizontal axis", touch.invertX) { touch = touch.copy(invertX = it); touch.save(context) }
    Toggle("Invert camera vertical axis", touch.invertY) { touch = touch.copy(invertY = it); touch.save(context) }
    // Replaces every field with the defaults from TouchPrefs() and saves them right away.
    TextButton({ touch = TouchPrefs(); touch.save(context) }) { Text("Reset controls") }
    Text("A interact · B crouch · X aim · Y jump. Black: inventory · White: back to wall. Turn swipe look off to restore the right stick.", color = Muted, style = MaterialTheme.typography.bodySmall)
}

/**
 * Stateless: the caller owns the value and must feed the new state back in through onChange. The
 * label's weight pushes the switch to the end of the row.
 */
@Composable
fun Toggle(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(value, onCheckedChange = onChange)
    }
}
