/*
 * Draws the launcher home screen from one FileState snapshot and sends each tap to one of the
 * callbacks passed in. A full-screen image sits under two gradient scrims, and a column on top
 * holds a top bar and a bottom-aligned info block. The screen keeps no state of its own:
 * state.ready, state.checking, state.progress and state.message choose the status line, whether a
 * progress bar shows, and whether the main button plays or downloads. A width above 600 dp
 * switches to wider margins, larger fonts and a wider info block.
 */
package com.renrivio.haku_x.apkvision

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrivio.haku_x.R

/**
 * Renders whatever FileState it is given, so the caller must supply a new state object for
 * verification progress or install status to change on screen.
 */
@Composable
fun LauncherHome(
    state: FileState,
    onPlay: () -> Unit,
    onDownload: () -> Unit,
    onImport: () -> Unit,
    onSaves: () -> Unit,
    onSettings: () -> Unit,
    onWebsite: () -> Unit
) {
    val green = Color(0xFF91CB67)
    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFF0A100D))) {
        // The strict comparison means exactly 600 dp counts as narrow; a 700 dp wide window gets a
        // 40 dp margin, a 400 dp one gets 22 dp.
        val wide = maxWidth > 600.dp
        val margin = if (wide) 40.dp else 22.dp
        // Fit with CenterEnd keeps the whole picture visible and pinned to the right edge, which
        // leaves the left side free for text; a null contentDescription keeps it out of screen
        // readers.
        Image(
            painter = painterResource(R.drawable.splinter_launcher_watermarked),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            alignment = Alignment.CenterEnd,
            contentScale = ContentScale.Fit
        )
        // Darkest on the left (alpha 0xF5) and nearly clear on the right (alpha 0x18), so the
        // white text drawn over the left part stays readable over the image.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0.00f to Color(0xF5080C09), 0.42f to Color(0xB8080C09), 1.00f to Color(0x18080C09)
                )
            )
        )
        // Darkens toward the bottom, where the title, status and buttons sit.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, Color(0x99080C09)))
            )
        )

        // safeDrawingPadding comes before padding, so the margins are added inside the system bar
        // and cutout insets rather than overlapping them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = margin, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(28.dp).background(green),
                    contentAlignment = Alignment.Center
                ) {
                    Text("AV", color = Color(0xFF10180F), fontSize = 12.sp, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    "ACMEPLAY", color = Color.White, fontSize = if (wide) 12.sp else 10.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 2.sp
                )
                // Takes all spare width in the row, which pushes the settings and website buttons
                // to the right end.
                Spacer(Modifier.weight(1f))
                OutlinedIconButton(
                    onClick = onSettings,
                    modifier = Modifier.size(44.dp),
                    shape = RectangleShape,
                    border = BorderStroke(1.dp, Color(0xFF69716A))
                ) { SettingsIcon(tint = Color.White, modifier = Modifier.size(23.dp)) }
                Spacer(Modifier.width(10.dp))
                // The semantics block gives this icon-only button a spoken label for accessibility
                // services.
                OutlinedIconButton(
                    onClick = onWebsite,
                    modifier = Modifier.size(44.dp).semantics { contentDescription = "Open ACMEPLAY.EXAMPLE" },
                    shape = RectangleShape,
                    border = BorderStroke(1.dp, Color(0xFF69716A))
                ) { WebsiteIcon(tint = Color.White, modifier = Modifier.size(23.dp)) }
            }

            // Takes all leftover height in the column, so the info block below is pushed to the
            // bottom of the screen.
            Spacer(Modifier.weight(1f))

            Column(
                modifier = Modifier.widthIn(max = if (wide) 600.dp else 460.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Splinter Cell", color = Color.White,
                    fontSize = if (wide) 35.sp else 30.sp, fontWeight = FontWeight.Bold
                )
                Text(
                    "Android edition by ACMEPLAY", color = Color(0xFFE0E5DF), fontSize = 15.sp
                )
                Text(
                    buildString {
                        // ready is tested first, so it wins even if checking is also true; the
                        // "not installed" text shows only when both are false.
                        append(if (state.ready) "Ready to play" else if (state.checking) "Verifying game files…" else "Game not installed yet")
                        append("  ·  Version 1.0")
                    },
                    color = Color(0xFFE0E5DF), fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
                // The text below multiplies progress by 100 and truncates, so 0.376 shows "37%"
                // and 0.999 shows "99%".
                if (state.checking) {
                    LinearProgressIndicator(
                        progress = { state.progress },
                        modifier = Modifier.widthIn(max = 400.dp).fillMaxWidth(),
                        color = green
                    )
                    Text("${(state.progress * 100).toInt()}% · SHA-256", color = green, fontSize = 11.sp)
                } else if (!state.ready && state.message != "Select your Xbox game image to begin.") {
                    Text(state.message, color = green, fontSize = 12.sp)
                }

                Spacer(Modifier.height(3.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One button serves both states: it calls onPlay once the game is ready and
                    // onDownload otherwise, and it stays disabled while files are being checked.
                    Button(
                        onClick = if (state.ready) onPlay else onDownload,
                        modifier = Modifier.height(48.dp).widthIn(min = 157.dp),
                        enabled = !state.checking,
                        shape = RectangleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF376B2A), contentColor = Color.White
                        ),
                        contentPadding = PaddingValues(horizontal = 23.dp)
                    ) {
                        if (state.ready)
                            Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(25.dp))
                        else Text("↓", fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(12.dp))
                        Text(if (state.ready) "Play" else "Download", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                    OutlinedButton(
                        onClick = onSaves, modifier = Modifier.height(48.dp).widthIn(min = 120.dp),
                        shape = RectangleShape,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color.White
                        ),
                        border = BorderStroke(1.dp, Color(0xFF69716A)),
                        contentPadding = PaddingValues(horizontal = 20.dp)
                    ) {
                        DownloadIcon(tint = Color.White, modifier = Modifier.size(22.dp))
                        Spacer(Modifier.width(10.dp))
                        Text("Saves", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                    // Import is offered only before the game is ready, and it is disabled during
                    // checking, just like the main button.
                    if (!state.ready) {
                        TextButton(onImport, Modifier.height(48.dp), enabled = !state.checking) {
                            Text("Import ISO", color = green)
                        }
                    }
                }
            }

            // Adds a bottom gap on narrow screens only, below the buttons.
            if (!wide) Spacer(Modifier.height(22.dp))
        }
    }
}
