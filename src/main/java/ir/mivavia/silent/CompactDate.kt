/*
 * Shows a date on a button and opens a wheel dialog to change it. The chosen date is kept in a
 * private field and read back through date(). The label is rebuilt as solar-calendar text in the
 * activity's language.
 */
package ir.mivavia.silent

import android.app.Activity
import android.widget.Button
import java.time.LocalDate

class CompactDate(
    private val activity: Activity,
    initial: LocalDate,
) {
    private var value = initial
    val view: Button = Ui.button(activity, "", Ui.sky) {
        val wheels = DateWheels(activity, value)
        GlassDialog(activity)
            .setTitle("انتخاب تاریخ")
            .setView(wheels.view)
            .setPositiveButton("تأیید") { _, _ ->
                value = wheels.date()
                // Only confirm writes the date back; cancel leaves both value and the label
                // unchanged.
                refresh()
            }
            .setNegativeButton("انصراف", null)
            .show()
    }.apply { tag = "compact-date" }

    init {
        refresh()
    }

    fun date(): LocalDate = value

    private fun refresh() {
        view.text = Presentation.orderedDate(
            Presentation.date(value, "solar", true, L.code(activity))
        )
    }
}
