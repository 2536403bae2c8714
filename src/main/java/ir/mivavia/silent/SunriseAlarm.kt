/*
 * Plans and rings a reminder a chosen number of minutes before sunrise, and draws its settings
 * card. schedule takes the next time from next, arms an alarm clock whose broadcast reaches
 * SunriseReceiver, and stores that time with a token. fire rings only when the broadcast still
 * matches the stored pair, then calls schedule again. The sunrise switch, the azan switch and
 * exact-alarm access must all hold; otherwise the armed alarm and stored pair are cleared.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

object SunriseAlarm {
    /**
     * Treats sunrise as minutes after local midnight and checks today plus the next seven days. It
     * returns the earliest trigger strictly after now, or null. Example: sunrise 360 with lead 15
     * gives 05:45; at 05:50 today's candidate is dropped and tomorrow's 05:45 wins.
     */
    fun next(now: Long, zone: ZoneId, lead: Int, times: (LocalDate) -> PrayerDay): Long? {
        require(lead in 1..60)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return (0L..7L).mapNotNull { offset ->
            val date = today.plusDays(offset)
            times(date).sunrise?.let {
                date.atStartOfDay().plusMinutes(it.toLong()).atZone(zone).toInstant().toEpochMilli() - lead * 60_000L
            }
        }.filter { it > now }.minOrNull()
    }

    /**
     * Every call uses the same request code and action, and extras don't count in PendingIntent
     * matching, so pending(c, "", 0L) finds the armed alarm for cancel.
     */
    private fun pending(c: Context, token: String, at: Long) = PendingIntent.getBroadcast(
        c, 839, Intent(c, SunriseReceiver::class.java).setAction("ASA_SUNRISE").putExtra("token", token).putExtra("at", at),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    @JvmOverloads
    fun schedule(c: Context, now: Long = System.currentTimeMillis(), invalidate: Boolean = false) {
        val p = Store(c).prefs
        val alarms = c.getSystemService(AlarmManager::class.java)
        if (!p.getBoolean("sunrise.enabled", false) || !p.getBoolean("azan.enabled", false) || !CombinedContent.exact(c)) {
            alarms.cancel(pending(c, "", 0L))
            p.edit().remove("sunrise.next.at").remove("sunrise.next.token").commit()
            return
        }
        val old = p.getLong("sunrise.next.at", 0L)
        val oldToken = p.getString("sunrise.next.token", null)
        val engine = CalendarData(c)
        // Keep the stored alarm if it was due within the last two minutes.
        val at = if (!invalidate && oldToken != null && (now - old) in 0L..2 * 60_000L) old
            else next(now, engine.zone(), p.getInt("sunrise.lead", 15).coerceIn(1, 60), engine::prayers)
        if (at == null) {
            alarms.cancel(pending(c, "", 0L)); p.edit().remove("sunrise.next.at").remove("sunrise.next.token").commit(); return
        }
        // Keeping the token when the time is unchanged lets a broadcast already queued for that
        // time pass fire's check. A new time gets a fresh token, so broadcasts from older plans
        // are ignored.
        val token = if (!invalidate && old == at && oldToken != null) oldToken else UUID.randomUUID().toString()
        val open = PendingIntent.getActivity(
            c, 839, Intent(c, AzanSettingsActivity::class.java).putExtra("prayer", 0),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // A kept time may already be past, so the trigger is clamped to half a second ahead. The
        // broadcast still carries the real at that fire compares.
        alarms.setAlarmClock(AlarmManager.AlarmClockInfo(maxOf(at, now + 500), open), pending(c, token, at))
        check(p.edit().putLong("sunrise.next.at", at).putString("sunrise.next.token", token).commit())
    }

    fun fire(c: Context, token: String?, at: Long) {
        val p = Store(c).prefs
        val now = System.currentTimeMillis()
        // Stale or duplicate broadcasts end here: token and at must equal the stored pair, and
        // both switches must still be on.
        if (token == null || p.getString("sunrise.next.token", null) != token ||
            p.getLong("sunrise.next.at", 0L) != at ||
            !p.getBoolean("sunrise.enabled", false) || !p.getBoolean("azan.enabled", false)) return
        // Fired too early: plan again instead of ringing.
        if (at > now + 1_500L) {
            schedule(c)
            return
        }
        // Clearing the pair first makes a repeat of this broadcast fail the check above.
        p.edit().remove("sunrise.next.token").remove("sunrise.next.at").commit()
        // Alarms more than two minutes late are dropped without ringing, but planning still
        // continues below.
        if (now - at <= 2 * 60_000L) {
            val id = "sunrise-$at"
            val lead = p.getInt("sunrise.lead", 15).coerceIn(1, 60)
            val title = Presentation.digits("$lead دقیقه تا طلوع خورشید", "fa") + "\n" + "یادآوری نماز صبح"
            p.edit().putString("reminder.$id.sound", ReminderSounds.selected(c, "sunrise.sound")).commit()
            val store = Reminders(c)
            val reminder = Reminder(
                id, title, at, "none", CalendarData(c).zone().id
            )
            store.save(reminder); store.fire(reminder.id, reminder.token)
            // Prunes finished sunrise reminders due more than seven days (604,800,000 ms) ago.
            store.items().filter { it.id.startsWith("sunrise-") && it.status == "done" && it.due < now - 7 * 86_400_000 }
                .forEach { store.delete(it.id) }
        }
        // The just-fired time is at most 1.5 s ahead, so passing now + 1.5 s makes next skip it
        // and choose the following sunrise.
        schedule(c, now + 1_500L)
    }

    fun ui(parent: LinearLayout) {
        val c = parent.context
        val p = Store(c).prefs
        val card = Ui.card(c, 0xFFFFF5DF.toInt())
        val on = Ui.toggle(c, "هشدار طلوع", p.getBoolean("sunrise.enabled", false))
        on.tag = "sunrise-enabled"
        Ui.add(card, on, bottom = 0)
        on.setOnCheckedChangeListener { _, checked ->
            p.edit().putBoolean("sunrise.enabled", checked).apply()
            // Scheduling requires both switches, so enabling sunrise turns azan on too, which arms
            // every azan alarm, sunrise included, and rebuilds the settings screen.
            if (checked && !p.getBoolean("azan.enabled", false)) EnableAzanAction(p, c as AzanSettingsActivity)()
            else schedule(c, invalidate = true)
        }
        Ui.add(card, Ui.text(c, "زمان هشدار • دقیقه پیش از طلوع", 13f, Ui.muted))
        val row = DesignV5.row(c)
        // Each button's tag holds its lead in minutes. A click saves that lead, reschedules, and
        // recolors the row so only the button whose tag matches is highlighted.
        listOf(5, 10, 15, 30).forEach { lead ->
            val b = Ui.button(c, Presentation.digits(lead.toString(), "fa"), if (p.getInt("sunrise.lead", 15) == lead) Ui.accent else Ui.sky) {
                p.edit().putInt("sunrise.lead", lead).commit(); schedule(c, invalidate = true)
                for (i in 0 until row.childCount) {
                    val button = row.getChildAt(i) as Button
                    button.background = Ui.surface(c, if (button.tag == lead) Ui.lavender else Ui.sky, 10)
                    button.setTextColor(Ui.accent)
                }
                L.toast(c, "زمان هشدار ذخیره شد")
            }.also { it.tag = lead }
            row.addView(b, LinearLayout.LayoutParams(0, Ui.dp(c, 44), 1f).apply { setMargins(3,0,3,0) })
        }
        Ui.add(card, row)
        ReminderSounds.picker(card, "sunrise.sound", p.getString("sunrise.sound", "ding_soft"))
        Ui.add(card, Ui.text(c, "زمان طلوع بر اساس شهر انتخابی محاسبه می‌شود. برای اجرا، دسترسی اعلان و زمان‌بندی دقیق لازم است.", 12f, Ui.muted))
        Ui.add(parent, card)
    }
}
