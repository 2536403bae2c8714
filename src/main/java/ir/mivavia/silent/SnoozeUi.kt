/*
 * Builds a card with hour and minute wheels for picking a snooze delay of 1 to 1440 minutes.
 * selected is called with the total when the button is pressed; a pick outside that range shows an
 * error instead.
 */
package ir.mivavia.silent

import android.widget.LinearLayout

object SnoozeUi {
    fun add(parent: LinearLayout, initial: Int = 5, selected: (Int) -> Unit): TimeWheels {
        val c = parent.context
        val card = Ui.card(c, Ui.sky).apply { tag = "snooze-picker" }
        Ui.add(card, Ui.text(c, "چه مدت بعد یادآوری شود؟", 18f, Ui.ink, true), bottom = 0)
        Ui.add(card, Ui.text(c, "ساعت و دقیقه را با کشیدن انتخاب کنید؛ حداکثر ۲۴ ساعت", 13f, Ui.muted))
        // For example, initial 95 becomes 1 hour and 35 minutes; values outside 1..1440 are
        // clamped first.
        val initialValue = initial.coerceIn(1, 1440)
        val wheels = TimeWheels(c, initialValue / 60, initialValue % 60, true, 24)
        Ui.add(card, wheels.view)
        val error = Ui.text(c, "", 13f, Ui.accent)
        Ui.add(card, error, bottom = 0)
        Ui.add(card, Ui.button(c, "تعویق یادآوری") {
            val minutes = wheels.hour() * 60 + wheels.minute()
            if (minutes !in 1..1440) error.text = L.tr(c, "حداقل یک دقیقه انتخاب کنید")
            else selected(minutes)
        })
        Ui.add(parent, card)
        return wheels
    }
}
