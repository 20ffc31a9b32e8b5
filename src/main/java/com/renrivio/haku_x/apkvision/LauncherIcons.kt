/*
 * Wraps three Material icons as tinted composables with an optional modifier; each one passes
 * straight through to Icon.
 */
package com.renrivio.haku_x.apkvision

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// The home screen's icons, from the Material icon set.
@Composable
fun SettingsIcon(tint: Color, modifier: Modifier = Modifier) = Icon(Icons.Default.Settings, "Settings", modifier, tint)

/**
 * With no content description, accessibility services skip this icon, unlike the settings icon,
 * which reads "Settings".
 */
@Composable
fun WebsiteIcon(tint: Color, modifier: Modifier = Modifier) = Icon(Icons.Default.Home, null, modifier, tint)

/**
 * Draws the downward arrow glyph, also without a content description.
 */
@Composable
fun DownloadIcon(tint: Color, modifier: Modifier = Modifier) = Icon(Icons.Default.KeyboardArrowDown, null, modifier, tint)
