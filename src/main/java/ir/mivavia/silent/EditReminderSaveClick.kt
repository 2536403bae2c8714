/*
 * Handles taps on the reminder editor's save button. It reads the form, checks it and works out
 * the first future due time for the chosen repeat kind, then saves the icon and sound preferences
 * and the Reminder under one id. After that it moves the calendar to the picked day, closes the
 * dialog and redraws. Any exception leaves the dialog open and shows a message in the error view.
 */
package ir.mivavia.silent

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import java.time.LocalDate
import java.util.UUID

/**
 * Positive-button handler for the reminder editor. Validates the form, computes
 * [Reminder.due] via [Recurrence], stores the chosen icon and sound in
 * SharedPreferences, then writes the reminder via [Reminders.save].
 */

internal class EditReminderSaveClick(
    private val title: EditText,
    private val dateWheels: DateWheels,
    private val timeWheels: TimeWheels,
    private val repeat: Spinner,
    private val days: List<Switch>,
    private val selectedDates: Set<Long>,
    private val zone: java.time.ZoneId,
    private val old: Reminder?,
    private val activity: CalendarActivity,
    private val icon: Spinner,
    private val sound: Spinner,
    private val lock: Switch,
    private val dialog: AlertDialog,
    private val error: TextView
) : View.OnClickListener {
    override fun onClick(view: View) {
        try {
            val text = title.text.toString().trim()
            if (text.isEmpty()) throw IllegalArgumentException("عنوان یادآور را بنویسید.")
            val day = dateWheels.date()
            val hour = timeWheels.hour()
            val minute = timeWheels.minute()
            // The order of Recurrence.kinds must match the order of the repeat spinner's items.
            val kind = Recurrence.kinds[repeat.selectedItemPosition]
            // The positions of the checked switches are stored as the weekday set.
            val chosenDays = days.indices.filter { days[it].isChecked }.toSet()
            if (kind == "weekdays" && chosenDays.isEmpty()) throw IllegalArgumentException("حداقل یک روز هفته انتخاب کنید")
            if (kind == "dates" && selectedDates.isEmpty()) throw IllegalArgumentException("حداقل یک تاریخ اضافه کنید")
            // The wheel date and time, taken in the given zone, as epoch milliseconds; this is the
            // start point for every repeat kind except "dates".
            val first = day.atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()
            val now = System.currentTimeMillis()
            // For "dates", each selected day gets the chosen time and the earliest one after now
            // is used. For example, if yesterday and tomorrow are selected, tomorrow at that time
            // is the due time.
            val due = when (kind) {
                "weekdays" -> Recurrence.next(first, kind, zone, now, chosenDays) ?: throw IllegalArgumentException(
                    "تاریخ آینده‌ای پیدا نشد"
                )
                "dates" -> selectedDates
                    .map { LocalDate.ofEpochDay(it).atTime(hour, minute).atZone(zone).toInstant().toEpochMilli() }
                    .filter { it > now }
                    .minOrNull() ?: throw IllegalArgumentException("تاریخ و ساعت آینده را انتخاب کنید.")
                else -> first
            }
            // require throws IllegalArgumentException, so the catch below also handles this check.
            require(due > now) { "تاریخ و ساعت آینده را انتخاب کنید." }
            // For "dates", the anchor is the earliest selected day, even if it is already past,
            // whereas due is the earliest future one.
            val anchor = if (kind == "dates") {
                LocalDate.ofEpochDay(selectedDates.min())
                    .atTime(hour, minute)
                    .atZone(zone)
                    .toInstant()
                    .toEpochMilli()
            } else {
                first
            }
            // Editing keeps the old id, so the save replaces that reminder; a new reminder gets a
            // random UUID.
            val reminderId = old?.id ?: UUID.randomUUID().toString()
            // The icon and sound are stored under keys built from the id and committed before the
            // reminder itself is saved.
            Store(activity).prefs.edit()
                .putString("reminder.${reminderId}.icon", ReminderIcons.keys[icon.selectedItemPosition])
                .putString("reminder.${reminderId}.sound", ReminderSounds.all[sound.selectedItemPosition].id)
                .commit()
            Reminders(activity).save(
                Reminder(
                    reminderId,
                    text,
                    due,
                    kind,
                    zone.id,
                    anchor = anchor,
                    weekdays = chosenDays,
                    dates = selectedDates.sorted(),
                    lockScreen = lock.isChecked
                )
            )
            activity.selected = day
            // The month shown is the solar month of the saved day, starting at day 1.
            activity.month = CalendarMath.solar(day).copy(day = 1)
            dialog.dismiss()
            activity.render()
            // If notifications(...) returns false, the activity asks for notification access.
            if (!Reminders(activity).notifications(lock.isChecked)) activity.notificationAccess(lock.isChecked)
        } catch (caught: Exception) {
            // Messages with a character in the Arabic Unicode block (U+0600–U+06FF), which the
            // validation messages above have, are shown through L.tr. Any other exception gets the
            // fixed date-error text.
            error.text =
                L.tr(
                    activity,
                    caught.message?.takeIf { message -> message.any { it.code in 0x0600..0x06FF } }
                        ?: "تاریخ معتبر وارد کنید؛ تعداد روزهای ماه را بررسی کنید."
                )
        }
    }
}
