package ir.mivavia.silent

import android.view.View
import android.widget.PopupMenu
import java.time.LocalDate

/** The day menu anchored on a cell or row: the day-entry categories, then a reminder. */
object CalendarDayActions {
    fun show(a: CalendarActivity, anchor: View, date: LocalDate) {
        val keys = DayEntries.categories + "reminder"
        val menu = PopupMenu(a, anchor)
        keys.forEachIndexed { i, key -> menu.menu.add(0, i, i, L.tr(a, if (key == "reminder") "یادآور" else DayEntries.label(key))) }
        menu.setOnMenuItemClickListener { item ->
            val key = keys[item.itemId]
            if (key == "reminder") { a.selected = date; a.editReminder(null) } else DayEntries.open(a, key, date)
            true
        }
        menu.show()
    }
}
