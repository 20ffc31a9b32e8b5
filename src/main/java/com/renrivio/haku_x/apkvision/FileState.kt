/*
 * Immutable snapshot of game-image readiness, verification progress and the message shown to the
 * user.
 */
package com.renrivio.haku_x.apkvision

data class FileState(
    val ready: Boolean = false,
    val checking: Boolean = false,
    val progress: Float = 0f,
    val message: String = "Select your Xbox game image to begin."
)
