/*
 * Saves a daily prayer-review reminder at the chosen hour and minute in the calendar's time zone.
 * It uses a fixed id and confirms with a toast.
 */
package ir.mivavia.silent

import java.time.LocalDate

internal class SavePrayerReviewAction(private val activity: ToolsActivity) : Function2<Int, Int, Unit> {
    override fun invoke(
        h: Int,
        m: Int,
    ) {
        val zone = CalendarData(activity).zone()
        var time = LocalDate.now(zone).atTime(h, m).atZone(zone)
        // If today's h:m is now or already past, the first firing moves to tomorrow; for example,
        // choosing 08:00 at 09:15 schedules tomorrow 08:00.
        if (time.toInstant().toEpochMilli() <= System.currentTimeMillis()) {
            time = time.plusDays(1)
        }
        Reminders(activity).save(
            Reminder(
                "prayer-review",
                L.tr(activity, "نمازهای امروز و نمازهای قضا را بررسی کنید"),
                time.toInstant().toEpochMilli(),
                "daily",
                zone.id,
            ),
        )
        L.toast(activity, "یادآور روزانه ذخیره شد")
    }
}
