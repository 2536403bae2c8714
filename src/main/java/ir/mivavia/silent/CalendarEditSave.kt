package ir.mivavia.silent

import android.app.AlertDialog
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.time.ZoneId

/** The reminder editor's save, bound once the dialog shows: EditReminderShowListener puts EditReminderSaveClick on its positive button. */
object CalendarEditSave {
    fun bind(dialog: AlertDialog, title: EditText, date: DateWheels, time: TimeWheels, repeat: Spinner, chips: List<Switch>,
             explicit: MutableSet<Long>, zone: ZoneId, old: Reminder?, activity: CalendarActivity, icon: Spinner, sound: Spinner,
             locked: Switch, warning: TextView) =
        EditReminderShowListener(dialog, title, date, time, repeat, chips, explicit, zone, old, activity, icon, sound, locked, warning).onShow(dialog)
}
