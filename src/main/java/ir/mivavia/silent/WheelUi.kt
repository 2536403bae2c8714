/*
 * Builds rows of labelled number wheels. row makes a centred horizontal container. add appends one
 * column that holds a caption over a ScrollWheel and returns the wheel, so the caller can read its
 * value later.
 */
package ir.mivavia.silent

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout

object WheelUi {
    fun row(c: Context): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutDirection = L.direction(c)
        gravity = Gravity.CENTER
    }

    fun add(
        c: Context,
        row: LinearLayout,
        label: String,
        min: Int,
        max: Int,
        value: Int,
        width: Float = 1f,
    ): ScrollWheel {
        val column = Ui.column(c, 4).apply {
            background = Ui.surface(c, Ui.lavender, 15)
        }
        Ui.add(column, Ui.text(c, label, 13f, Ui.accent, true).apply {
            gravity = Gravity.CENTER
        }, top = 0)
        val picker = ScrollWheel(c, label == "ماه").apply {
            minValue = min
            maxValue = max
            // The start value is clamped into min..max, so 75 with a range of 0..59 shows 59.
            this.value = value.coerceIn(min, max)
            wrapSelectorWheel = false
            setFormatter { number -> L.num(c, number.toString().padStart(2, '0')) }
            contentDescription = L.tr(c, label)
        }
        Ui.add(column, picker, 148, 0)
        // A width of 0 with weight width lets the columns share the row in proportion to their
        // weights.
        row.addView(column, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, width).apply {
            setMargins(Ui.dp(c, 3), 0, Ui.dp(c, 3), 0)
        })
        return picker
    }
}
