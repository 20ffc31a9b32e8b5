package com.renrivio.haku_x.ui.controls

import androidx.compose.runtime.Composable

@Composable
fun ControlsEditorScreen(onBack: () -> Unit) {
}
