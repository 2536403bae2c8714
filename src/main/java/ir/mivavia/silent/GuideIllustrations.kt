/*
 * Builds a card of sample graphics for one guide topic, chosen by its key: a compass demo, a mock
 * two-week calendar, fixed widget rows, or rows built from the topic's picture labels. The local
 * row helper lays out equal-width labeled cells and appends them to the card. For silent and timer
 * topics it also adds a tap-practice button whose counters live in closure variables, so each
 * returned view keeps its own state.
 */
package ir.mivavia.silent

import android.app.Activity
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/** Teaching graphics for the guide pages; the sample data is labeled as such. */
object GuideIllustrations {
    fun view(a: Activity, topic: GuideTopic): View {
        val card = Ui.card(a, Ui.sky).apply { tag = "help-illustration" }
        // Each label gets an equal-weight cell; rows with more than two labels use 11sp text and
        // height 64 instead of 14sp and 60.
        fun row(labels: List<String>) {
            val row = LinearLayout(a)
            row.orientation = LinearLayout.HORIZONTAL
            row.layoutDirection = L.direction(a)
            labels.forEachIndexed { index, label ->
                row.addView(Ui.text(a, label, if (labels.size > 2) 11f else 14f,
                    Ui.ink, true).apply {
                    gravity = Gravity.CENTER
                    // Cell colors cycle through the first four accents, so a fifth label reuses
                    // the first color.
                    background = Ui.surface(a, Ui.accents[index % 4], 12)
                    setPadding(Ui.dp(a, 4), Ui.dp(a, 8),
                        Ui.dp(a, 4), Ui.dp(a, 8))
                }, LinearLayout.LayoutParams(0, -1, 1f).apply { setMargins(3, 3, 3, 3) })
            }
            Ui.add(card, row, if (labels.size > 2) 64 else 60, 5)
        }

        Ui.add(card, Ui.text(a, "نمای آموزشی • اطلاعات نمونه", 11f, Ui.muted), top = 0)
        when (topic.key) {
            "qibla" -> {
                Ui.add(card, QiblaCompassView(a).apply {
                    // Fixed sample bearing and heading, 28.3 degrees apart, not a live reading.
                    bearing = 218.3
                    heading = 190.0
                    contentDescription = "نمونه\u0654 فلش قبله؛ جهت واقعی نیست"
                }, 160)
                row(listOf("GPS • موقعیت", "مغناطیس • جهت"))
            }
            "calendar", "events", "calendar-options" -> {
                row(listOf("‹", "ماه و سال", "›"))
                for (week in 0..1) {
                    Ui.add(card, LinearLayout(a).apply {
                        for (offset in 1..7) {
                            // Numbers run 1 to 14; for example, week 1 with offset 6 gives 13, the
                            // highlighted day.
                            val day = week * 7 + offset
                            addView(Ui.text(a, L.num(a, day), 17f,
                                if (day == 13) Ui.accent else Ui.ink, true).apply {
                                gravity = Gravity.CENTER
                                background = Ui.shape(Ui.tone(Ui.lavender), Ui.dp(a, 10).toFloat(),
                                    if (day == 13) Ui.accent else Ui.border)
                            }, LinearLayout.LayoutParams(0, Ui.dp(a, 42), 1f).apply {
                                setMargins(2, 2, 2, 2) })
                        }
                    }, top = 4)
                }
                row(listOf("روز ۱۳ انتخاب شد", "یادداشت • تولد • خرید"))
            }
            "custom", "calendar-widget" -> {
                row(listOf("شمسی • میلادی • قمری"))
                row(listOf("تایمر ۱", "تایمر ۲", "سایلنت ۱", "سایلنت ۲"))
                row(listOf("ساعت", "یادآورها"))
                row(listOf("اوقات شرعی"))
            }
            else -> topic.picture.chunked(if (topic.picture.size == 4) 2 else 1).forEach { row(it) }
        }

        if (topic.key in listOf("silent", "timer")) {
            var taps = 0
            var lastTap = 0L
            var active = false
            val result = Ui.text(a, "○ ○ ○", 16f, Ui.accent, true).apply {
                gravity = Gravity.CENTER
                tag = "help-tap-result"
            }
            Ui.add(card, result)
            // Practice area: three taps within three seconds toggle the demo state
            Ui.add(card, Ui.button(a, "اینجا سه ضربه را تمرین کنید", Ui.mint) {
                val now = SystemClock.elapsedRealtime()
                // A gap over three seconds restarts the count, so taps at 0 s and 4 s count as 1,
                // then 1 again.
                if (now - lastTap > 3_000) taps = 0
                lastTap = now
                taps += 1
                // The third tap flips the demo state and resets the count; taps one and two fill
                // one or two dots.
                result.text = if (taps == 3) {
                    active = !active
                    taps = 0
                    L.tr(a, if (active) "تمرین: فعال شد ✓" else "تمرین: متوقف شد")
                } else if (taps == 1) "● ○ ○" else "● ● ○"
            }.apply { tag = "help-tap-demo" })
            Ui.add(card, Ui.text(a, "فقط تمرین است؛ صدا و زمان\u200cهای گوشی تغییر نمی\u200cکند.", 11f,
                Ui.muted))
        }
        return card
    }
}
