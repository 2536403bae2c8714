/*
 * Builds one prayer's pre-adhan reminder settings card and appends it to a parent layout. The card
 * holds a header, a toggle for random reminder texts kept in preferences, alarm controls, a button
 * that opens the texts screen, and a list of reminder leads in minutes. add builds the card and
 * the add dialog, and render rebuilds the list from PreAdhanReminders. Each edit reads the stored
 * leads again, changes them and saves the whole list back. Any add or delete then calls render so
 * the rows match what was stored.
 */
package ir.mivavia.silent

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.widget.EditText
import android.widget.LinearLayout

object PreAdhanReminderUi {

    fun add(parent: LinearLayout, prayer: Int) {
        val context = parent.context
        val engine = PreAdhanReminders(context)
        // Tags on this card and its child views include the prayer number, so the views for
        // different prayers get distinct tags.
        val card = Ui.card(context, Ui.sky).apply { tag = "prayer-reminders-$prayer" }
        Ui.add(
            card,
            Ui.text(context, "یادآوری قبل از اذان", 18f, Ui.ink, bold = true),
            bottom = 0
        )
        Ui.add(
            card,
            Ui.text(
                context,
                "چند یادآور دلخواه با اعلان و هشدار کوتاه؛ مستقل از دعا و شمارش معکوس ویجت. این اذان و امکانات اذان باید فعال باشند.",
                13f, Ui.muted
            )
        )
        // The key has no stored value until the toggle is first changed, so the toggle starts
        // checked by default. The listener below writes to the same key.
        val textToggle = Ui.toggle(
            context,
            "نمایش تصادفی متن‌های یادآوری",
            Store(context).prefs.getBoolean("azan.$prayer.reminder.text", true)
        ).apply { tag = "pre-text-$prayer" }
        Ui.add(card, textToggle)
        textToggle.setOnCheckedChangeListener { _, checked ->
            Store(context).prefs.edit().putBoolean("azan.$prayer.reminder.text", checked).apply()
        }
        AlarmScreen.controls(card)
        Ui.add(
            card,
            Ui.button(context, "مدیریت و ورود متن‌های یادآوری", Ui.sky) {
                context.startActivity(Intent(context, ReminderTextsActivity::class.java))
            }
        )
        val list = Ui.column(context)
        Ui.add(card, list)
        render(list, engine, prayer, context)

        val add = Ui.button(context, "＋ افزودن یادآور", Ui.mint) {
            val dialogLayout = Ui.column(context, 18)
            Ui.add(
                dialogLayout,
                Ui.text(context, "چند دقیقه قبل از اذان؟", 18f, Ui.ink, bold = true),
                bottom = 0
            )
            val minutes = EditText(context)
            Ui.input(minutes)
            minutes.inputType = InputType.TYPE_CLASS_NUMBER
            // Accept Latin, Persian and Arabic-Indic digits.
            minutes.keyListener = DigitsKeyListener.getInstance("0123456789۰۱۲۳۴۵۶۷۸۹٠١٢٣٤٥٦٧٨٩")
            minutes.setSingleLine()
            minutes.setText("10")
            minutes.selectAll()
            minutes.tag = "prayer-reminder-minutes"
            Ui.add(dialogLayout, minutes)
            Ui.add(
                dialogLayout,
                Ui.text(context, "از ۱ تا ۱۰۰۸۰ دقیقه؛ حداکثر ۲۰ یادآور برای هر اذان", 13f, Ui.muted)
            )
            // The positive button is given a null listener here and a real one after show(),
            // because getButton returns null until the dialog is shown. The replacement listener
            // does not dismiss the dialog by itself, so a failed check leaves the dialog open with
            // an error on the field.
            val dialog = GlassDialog(context)
                .setView(dialogLayout)
                .setPositiveButton("افزودن", null)
                .setNegativeButton("انصراف", null)
                .create()
            dialog.show()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Character.digit turns Persian and Arabic-Indic digits into Latin ones and leaves
                // other characters as they are. For example, "۱۵" becomes "15" and then 15, while
                // empty text gives "" and then null.
                val value = minutes.text.toString().mapNotNull { char ->
                    when (val digit = Character.digit(char, 10)) {
                        in 0..9 -> digit.toString()
                        else -> char.toString()
                    }
                }.joinToString("").toIntOrNull()
                val current = engine.read(prayer)
                // The checks run in order: range first, then duplicate minutes, then the 20-lead
                // cap. For example, 0 fails the range check, and 10 fails if a 10-minute lead
                // already exists.
                when {
                    value == null || value !in 1..PreAdhanPlan.MAX_MINUTES ->
                        minutes.error = L.tr(context, "عدد بین ۱ و ۱۰۰۸۰ وارد کنید")
                    current.any { it.minutes == value } ->
                        minutes.error = L.tr(context, "این زمان قبلاً اضافه شده است")
                    current.size >= 20 ->
                        minutes.error = L.tr(context, "ابتدا یکی از یادآورها را حذف کنید")
                    else -> {
                        // The new lead is appended to the list just read. The list is redrawn
                        // before the dialog closes.
                        engine.save(prayer, current + PrayerLead(value))
                        render(list, engine, prayer, context)
                        dialog.dismiss()
                    }
                }
            }
        }
        add.tag = "prayer-reminder-add-$prayer"
        Ui.add(card, add)
        Ui.add(parent, card)
    }

    private fun render(list: LinearLayout, engine: PreAdhanReminders, prayer: Int, context: Context) {
        // The old rows are cleared first so that rebuilding does not add duplicate rows.
        list.removeAllViews()
        val current = engine.read(prayer)
        current.forEach { lead ->
            val row = Ui.column(context)
            val toggle = Ui.toggle(
                context,
                "${L.num(context, lead.minutes)} ${L.tr(context, "دقیقه قبل")}",
                lead.enabled
            )
            toggle.tag = "prayer-reminder-$prayer-${lead.minutes}"
            Ui.add(row, toggle, bottom = 0)
            // A lead is identified by its minutes, which the add checks keep unique. The list is
            // read again at click time so that edits made since this render are not overwritten.
            toggle.setOnCheckedChangeListener { _, checked ->
                val updated = engine.read(prayer).map { existing ->
                    if (existing.minutes == lead.minutes) existing.copy(enabled = checked) else existing
                }
                engine.save(prayer, updated)
            }
            // The sound choice is stored under a key that includes this lead's minutes, so each
            // lead has its own sound.
            ReminderSounds.picker(
                row,
                "azan.$prayer.reminder.${lead.minutes}.sound"
            )
            Ui.add(
                row,
                Ui.button(context, "حذف یادآور", Ui.rose) {
                    // Removes the lead with matching minutes and then redraws, which also shows
                    // the empty-state hint once the last lead is gone.
                    engine.save(prayer, engine.read(prayer).filterNot { it.minutes == lead.minutes })
                    render(list, engine, prayer, context)
                },
                bottom = 2
            )
            Ui.add(list, row)
        }
        if (current.isEmpty()) {
            Ui.add(
                list,
                Ui.text(context, "هنوز یادآوری اضافه نشده؛ مثلاً ۱۰ و ۵ دقیقه قبل را جداگانه اضافه کنید.", 14f, Ui.muted)
            )
        }
    }
}
