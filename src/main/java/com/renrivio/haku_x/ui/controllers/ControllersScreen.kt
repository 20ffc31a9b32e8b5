package com.renrivio.haku_x.ui.controllers

import androidx.compose.runtime.Composable

@Composable
fun ControllersScreen(onBack: () -> Unit, onConfigure: (Int) -> Unit) {
}

@Composable
fun ControllerMappingScreen(port: Int, onBack: () -> Unit) {
}
