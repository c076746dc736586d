// Stand-in for com.tayfuncesur:stepper (not served): a line of step marks, the shown step filled.
package com.tayfuncesur.stepper

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class Stepper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    private val steps: Int = 3
) : LinearLayout(context, attrs) {

    /** Zero-based index of the step shown. */
    var currentStep = 0
        private set

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        for (i in 0 until steps) {
            addView(TextView(context).apply {
                text = "${i + 1}"
                gravity = Gravity.CENTER
                setPadding(24, 8, 24, 8)
            })
        }
        show()
    }

    fun forward() {
        if (currentStep < steps - 1) currentStep++
        show()
    }

    private fun show() {
        for (i in 0 until childCount) {
            (getChildAt(i) as TextView).apply {
                setBackgroundColor(if (i <= currentStep) Color.rgb(21, 101, 192) else Color.rgb(224, 224, 224))
                setTextColor(if (i <= currentStep) Color.WHITE else Color.BLACK)
            }
        }
    }
}
