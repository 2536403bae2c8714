/*
 * Keeps an ongoing notification that shows today's date as a bitmap small icon, along with prayer
 * times. refresh is the entry point. When the feature is off it cancels the notification and the
 * alarm. Otherwise it schedules the next run for the coming midnight, makes sure the channel
 * exists, and posts only if the day key shows the notification is not dismissed and not already
 * showing. key joins every setting that changes the output, and the delete intent carries that key
 * back. priorityStatus reports the same enable and importance state as a message.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.os.Build
import java.time.LocalDate

object StatusDate {
    private const val LEGACY_CHANNEL = "status_date_v1"
    /**
     * channel() creates this channel and copies importance from the v2 or v1 channel when one
     * exists.
     */
    const val CHANNEL = "status_date_v3"
    /**
     * Used as the notification id and as the request code of every PendingIntent; their different
     * targets and actions keep those intents apart.
     */
    const val ID = 850

    /**
     * The checks run in order: the app setting, the system-wide permission, then the channel
     * importance. The first one that fails picks the message.
     */
    fun priorityStatus(c: Context): String {
        val nm = c.getSystemService(NotificationManager::class.java)
        if (!Store(c).prefs.getBoolean("statusDate.enabled", false)) return "اعلان تقویم در آسا خاموش است"
        if (!nm.areNotificationsEnabled()) return "اجازه\u0654 اعلان\u200cهای آسا در گوشی خاموش است"
        // NONE means blocked, HIGH or above counts as high, and any level in between is reported
        // as low.
        val importance = AndroidCompat.importance(nm, CHANNEL)
        return when {
            importance == android.app.NotificationManager.IMPORTANCE_NONE -> "اعلان تقویم در تنظیمات گوشی مسدود است"
            importance >= android.app.NotificationManager.IMPORTANCE_HIGH -> "اولویت اعلان تقویم: بالا"
            else -> "اولویت اعلان تقویم پایین است؛ تنظیمات گوشی را بررسی کنید"
        }
    }

    /**
     * A missing or unknown stored value falls back to "solar".
     */
    fun kind(c: Context) = Store(c).prefs.getString("statusDate.kind", "solar")
        .takeIf { it == "solar" || it == "gregorian" || it == "lunar" } ?: "solar"

    /**
     * Gives the day-of-month in the chosen calendar, for the icon; lunar dates take the stored
     * adjustment.
     */
    fun day(c: Context, date: LocalDate): Int = when (kind(c)) {
        "solar" -> CalendarMath.solar(date).day
        "lunar" -> CalendarMath.lunar(date, CalendarData(c).lunarAdjust()).day
        else -> date.dayOfMonth
    }

    fun icon(c: Context, day: Int): Bitmap {
        val b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(b)
        val circle = Store(c).prefs.getBoolean("statusDate.circle", true)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        p.style = Paint.Style.STROKE
        p.strokeWidth = 2.5f
        if (circle) canvas.drawCircle(48f, 48f, 46f, p)
        p.style = Paint.Style.FILL
        p.typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        p.textSize = 96f
        val label = Presentation.digits(day, L.code(c))
        val bounds = Rect()
        p.getTextBounds(label, 0, label.length, bounds)
        val width = if (circle) 74f else 92f
        val height = if (circle) 60f else 88f
        // Text measured at 96px is scaled by the tighter ratio. For example, bounds of 100×70
        // inside the circle's 74×60 box give min(0.74, 0.857) = 0.74, so textSize becomes 71.04.
        // coerceAtLeast(1) prevents division by zero on empty bounds.
        p.textSize *= minOf(width / bounds.width().coerceAtLeast(1), height / bounds.height().coerceAtLeast(1))
        p.getTextBounds(label, 0, label.length, bounds)
        // Centring uses the measured glyph bounds rather than the baseline, so the digits sit in
        // the middle of the circle.
        canvas.drawText(label, 48f - bounds.exactCenterX(), 48f - bounds.exactCenterY(), p)
        return b
    }

    /**
     * Any change of date, place, calendar kind, language, lunar adjustment, word mode or circle
     * option yields a new key, which clears both the dismissed and the rendered match.
     */
    fun key(c: Context, date: LocalDate) = arrayOf(
        "prayers-v4",
        CalendarData(c).place(),
        date, kind(c), L.code(c), CalendarData(c).lunarAdjust(),
        Store(c).prefs.getBoolean("statusDate.words", false),
        Store(c).prefs.getBoolean("statusDate.circle", true)
    ).joinToString(":")

    /**
     * An identical intent each time makes FLAG_UPDATE_CURRENT return the same PendingIntent, so
     * set replaces the pending alarm and cancel removes it.
     */
    private fun alarm(c: Context) = PendingIntent.getBroadcast(
        c, ID, Intent(c, StatusDateReceiver::class.java).setAction("STATUS_DATE"),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    fun channel(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        // An existing v3 channel is left untouched, so any importance the user set on it is kept.
        if (nm.getNotificationChannel(CHANNEL) != null) return
        // Carry over an older channel's importance only when the user set it or blocked the channel.
        val old = nm.getNotificationChannel("status_date_v2")
            ?: nm.getNotificationChannel(LEGACY_CHANNEL)
        // Before Q, hasUserSetImportance does not exist, so any importance on the old channel is
        // copied.
        val importance = if (old != null && (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                    old.hasUserSetImportance() ||
                    old.importance == NotificationManager.IMPORTANCE_NONE
            )
        ) {
            old.importance
        } else {
            NotificationManager.IMPORTANCE_HIGH
        }
        val channel = NotificationChannel(
            CHANNEL, L.tr(c, "تاریخ در نوار وضعیت"), importance
        ).apply {
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            old?.group?.let { setGroup(it) }
        }
        nm.createNotificationChannel(channel)
    }

    @JvmOverloads
    fun refresh(c: Context, force: Boolean = false) {
        val p = Store(c).prefs
        val nm = c.getSystemService(NotificationManager::class.java)
        val am = c.getSystemService(AlarmManager::class.java)
        // Disabled: remove the notification and stop the daily alarm.
        if (!p.getBoolean("statusDate.enabled", false)) {
            nm.cancel(ID)
            am.cancel(alarm(c))
            return
        }
        // "Today" and the next midnight are both computed in this zone.
        val zone = CalendarData(c).zone()
        val today = LocalDate.now(zone)
        val dayKey = key(c, today)

        // Schedule the next day's refresh before any notification checks.
        val next = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // The exact alarm is used only when CombinedContent.exact allows it; if it throws
        // SecurityException, the inexact alarm is set instead.
        try {
            if (CombinedContent.exact(c)) am.setExact(AlarmManager.RTC, next, alarm(c))
            else am.set(AlarmManager.RTC, next, alarm(c))
        } catch (e: SecurityException) {
            am.set(AlarmManager.RTC, next, alarm(c))
        }

        // The channel is created first so the importance check below reads a real channel.
        channel(c)
        // The alarm is already set, so even when posting is blocked the check runs again tomorrow.
        if (!nm.areNotificationsEnabled() ||
            AndroidCompat.importance(nm, CHANNEL) == NotificationManager.IMPORTANCE_NONE
        ) {
            return
        }
        // force skips both the dismissed check and the already-showing check.
        if (!force) {
            // A stored dismissed key equal to today's key stops reposting until the date or a
            // setting changes.
            if (p.getString("statusDate.dismissed", null) == dayKey) return
            // Skip when today's notification was already rendered and is still showing.
            if (p.getString("statusDate.rendered", null) == dayKey &&
                nm.activeNotifications.any {
                    it.id == ID && it.notification.channelId == CHANNEL
                }
            ) return
        }

        val open = PendingIntent.getActivity(
            c, ID, Intent(c, CalendarActivity::class.java),
            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Carries dayKey so the dismissal can be tied to this exact date and these settings.
        val dismissed = PendingIntent.getBroadcast(
            c, ID, Intent(c, StatusDateReceiver::class.java)
                .setAction("STATUS_DATE_DISMISSED").putExtra("key", dayKey),
            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
        )
        val settings = PendingIntent.getActivity(
            c, ID, Intent(c, StatusDateActivity::class.java),
            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
        )
        val full = Presentation.orderedDate(
            Presentation.date(
                today, kind(c),
                p.getBoolean("statusDate.words", false), L.code(c),
                CalendarData(c).lunarAdjust()
            )
        )
        // U+2066 and U+2069 isolate the time, so its digits keep their order inside right-to-left
        // text.
        fun prayerLine(prayers: PrayerDay, index: Int, name: String) =
            "${L.tr(c, name)} \u2066${Presentation.time(prayers.minute(index), L.code(c))}\u2069"
        val data = CalendarData(c)
        val prayers = data.prayers(today)
        // Three expanded lines each pair two prayer indices; the collapsed text below uses indices
        // 0, 2 and 4 only.
        val lines = listOf(
            prayerLine(prayers, 0, "صبح") + "  •  " + prayerLine(prayers, 1, "طلوع"),
            prayerLine(prayers, 2, "ظهر") + "  •  " + prayerLine(prayers, 6, "عصر"),
            prayerLine(prayers, 4, "مغرب") + "  •  " + prayerLine(prayers, 7, "عشا")
        )
        val style = Notification.InboxStyle()
            .setBigContentTitle(Presentation.weekday(today, L.code(c)) + " • " + full)
            .setSummaryText(
                L.tr(c, "اوقات شرعی") + " • " + data.place().name
            )
        lines.forEach(style::addLine)
        // Ongoing and not auto-cancelled; setOnlyAlertOnce stops each repost from alerting again.
        val notification = AndroidCompat.notification(c, CHANNEL)
            .setSmallIcon(Icon.createWithBitmap(icon(c, day(c, today))))
            .setContentTitle("$full • ${data.place().name}")
            .setContentText(
                prayerLine(prayers, 0, "صبح") + " • " +
                    prayerLine(prayers, 2, "ظهر") + " • " +
                    prayerLine(prayers, 4, "مغرب")
            )
            .setStyle(style).setPriority(Notification.PRIORITY_HIGH).setSortKey("00-calendar")
            .setContentIntent(open).setDeleteIntent(dismissed).setOngoing(true).setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .addAction(Notification.Action.Builder(
                null, L.tr(c, "تنظیمات اعلان تقویم"), settings
            ).build())
            .setShowWhen(false).setVisibility(Notification.VISIBILITY_PUBLIC).setCategory(Notification.CATEGORY_STATUS)
            .build()
        try {
            nm.notify(ID, notification)
            // The rendered key is saved only after notify succeeds, so a refused post lets the
            // next refresh try again.
            p.edit().putString("statusDate.rendered", dayKey).apply()
        } catch (renderFailure: SecurityException) {
            // Posting may be refused; record the failure and carry on.
            Diagnostics.record(c, "تاریخ نوار وضعیت", renderFailure)
        }
    }
}
