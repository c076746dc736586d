/*
 * Builds the loading dialog the activities show around network calls: an AlertDialog the user
 * cannot cancel, whose view is a row holding an indeterminate spinner and the message.
 */
package cloud.landator.infinity.utils

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

object Commons {
    /** A dialog with a spinning progress indicator beside the message; the caller shows it. */
    fun getDialog(context: Context, message: String): AlertDialog {
        val content = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Padding is in raw pixels, not dp, so on denser screens the same value takes up less
            // physical space.
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(context).apply { isIndeterminate = true })
            addView(TextView(context).apply {
                text = message
                setPadding(48, 0, 0, 0)
            })
        }
        // setCancelable(false) blocks dismissal by the back button, so each caller must dismiss
        // the dialog in every callback path.
        return AlertDialog.Builder(context).setView(content).setCancelable(false).create()
    }
}
