/*
 * Checks whether a URI is usable by delegating to the launcher model's files.
 */
package com.renrivio.haku_x.apkvision

import android.net.Uri

internal fun LauncherModel.usable(uri: Uri) = files.usable(uri)
