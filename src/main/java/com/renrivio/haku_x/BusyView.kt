/*
 * Builds a horizontal row with a spinner followed by the given text, centred vertically and padded
 * on every side; callers use its view as a dialog body.
 */
package com.renrivio.haku_x

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A spinner with a line of text, the body of the busy dialogs. */
class BusyView(context: Context, text: String) {
    val view = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // 24 dp converted to pixels and truncated: at density 2.75, pad is 66.
        val pad = (24 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        addView(ProgressBar(context))
        addView(TextView(context).apply {
            this.text = text
            textSize = 16f
            // Only a left gap is needed, because the row's own padding already surrounds both
            // children.
            setPadding(pad, 0, 0, 0)
        })
    }
}
