package com.renrivio.haku_x.ui.controls

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrivio.haku_x.apkvision.Ink
import com.renrivio.haku_x.apkvision.Lime
import com.renrivio.haku_x.overlay.ControlLayout
import com.renrivio.haku_x.overlay.ControlSpec
import com.renrivio.haku_x.overlay.StealthPainter

/** The touch layout: drag a control to move it; the selected one takes size, opacity and visibility. */
@Composable
fun ControlsEditorScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val painter = remember { StealthPainter(context.resources) }
    // Specs are plain mutable objects, so each edit replaces one with a changed copy to redraw.
    val specs = remember { ControlLayout.load(context).toMutableStateList() }
    var selected by remember { mutableIntStateOf(-1) }
    fun edit(change: ControlSpec.() -> Unit) {
        if (selected >= 0) specs[selected] = specs[selected].copy().apply(change)
    }
    val spec = specs.getOrNull(selected)
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF18271D), Ink)))
            .safeDrawingPadding()
            .padding(horizontal = 28.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Customise layout", Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            OutlinedButton({ specs.clear(); specs.addAll(ControlLayout.defaults()); selected = -1 }) { Text("Reset to default") }
            Button({ ControlLayout.save(context, specs) }) { Text("Save") }
            TextButton(onBack) { Text("Back") }
        }
        // Always shown, so the drawing area keeps its size when a control is selected.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(spec?.id?.label ?: "Select a control", Modifier.width(120.dp), color = Lime, fontWeight = FontWeight.Bold)
            Text("Size")
            Slider(spec?.radius ?: 0.04f, { r -> edit { radius = r } }, Modifier.weight(1f), spec != null, valueRange = 0.04f..0.25f)
            Text("Opacity")
            Slider(spec?.opacity ?: 0.1f, { o -> edit { opacity = o } }, Modifier.weight(1f), spec != null, valueRange = 0.1f..1f)
            Text("Visible")
            Switch(spec?.visible ?: false, { v -> edit { visible = v } }, enabled = spec != null)
        }
        Canvas(
            Modifier
                // The game's overlay fills the whole landscape screen: the same proportions here.
                .aspectRatio(context.resources.displayMetrics.run { maxOf(widthPixels, heightPixels).toFloat() / minOf(widthPixels, heightPixels) })
                .weight(1f)
                .testTag("layout")
                .pointerInput(Unit) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        val w = size.width.toFloat()
                        val h = size.height.toFloat()
                        selected = ControlLayout.hit(specs.map { ControlLayout.scaled(it, w, h) }, down.position.x, down.position.y)
                        drag(down.id) { change ->
                            val d = change.positionChange()
                            edit { cx += d.x / w; cy += d.y / h }
                            change.consume()
                        }
                    }
                },
        ) {
            drawIntoCanvas { c ->
                specs.forEachIndexed { i, s ->
                    // Hidden controls stay faintly drawn so they can be selected and shown again.
                    val px = ControlLayout.scaled(s, size.width, size.height).apply { if (!visible) opacity = 0.15f }
                    ControlLayout.draw(painter, c.nativeCanvas, px, i == selected)
                }
            }
        }
    }
}
