/*
 * Builds a note JSON from the dialog fields and saves it, keeping a daily reminder in step with
 * the note's kind and time. A new note gets a random id, while an edit reuses the old one.
 */
package ir.mivavia.silent

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONObject
import java.time.LocalDate
import java.util.UUID

internal class NoteSaveClickListener(
    private val title: EditText,
    private val activity: ToolsActivity,
    private val old: JSONObject?,
    private val kinds: List<String>,
    private val kind: Spinner,
    private val text: EditText,
    private val wheels: CompactTime,
    private val dialog: AlertDialog,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val t = title.text.toString().trim()
        if (t.isBlank()) title.error = L.tr(activity, "عنوان را بنویسید")
        else try {
            // The 500 cap applies only to new notes, so edits still pass at the limit.
            if (old == null && Notes.read(activity).size >= 500) throw IllegalArgumentException("حداکثر ۵۰۰ یادداشت؛ پیش از افزودن، یکی را حذف کنید")
            // Reusing the id keeps the note-<id> reminder key tied to the same note.
            val id = old?.optString("id") ?: UUID.randomUUID().toString()
            val k = kinds[kind.selectedItemPosition]
            // checked is carried over only when the body is unchanged; editing the body clears it.
            val note = JSONObject().put("id", id).put("title", t).put("body", text.text.toString()).put("kind", k).put(
                "checked", if (old?.optString("body") == text.text.toString()) old.optString("checked") else ""
            ).put("hour", wheels.hour()).put("minute", wheels.minute())
                .put("date", Presentation.date(CalendarData(activity).today(), "solar", false, L.code(activity)))
            if (k == "daily") {
                val zone = CalendarData(activity).zone()
                val next = LocalDate.now(zone).atTime(wheels.hour(), wheels.minute()).atZone(zone).let {
                    // If today's chosen time has already passed, the first firing moves to
                    // tomorrow: 08:00 set at 09:30 fires at 08:00 the next day.
                    if (it.toInstant().toEpochMilli() <= System.currentTimeMillis()) it.plusDays(1) else it
                }
                // The reminder text joins the title and body with a bullet, capped at 2,000
                // characters; kinds other than daily delete this note's reminder.
                Reminders(activity).save(Reminder("note-$id", (t + " • " + text.text).take(2_000), next.toInstant().toEpochMilli(), "daily", zone.id))
            } else Reminders(activity).delete("note-$id")
            Notes.save(activity, note)
            dialog.dismiss()
            activity.render()
        } catch (e: Exception) {
            L.toast(activity, e.message ?: "ذخیره انجام نشد")
        }
    }
}
