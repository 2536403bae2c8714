package ir.mivavia.silent

import android.content.Context
import java.time.LocalDate

/**
 * One item of the upcoming list: [day] is an epoch day; [target] is entry, reminder, dues or
 * calendar, and [targetId] the entry or reminder it opens.
 */
data class UpcomingItem(
    val key: String,
    val title: String,
    val category: String,
    val day: Long,
    val target: String,
    val targetId: String? = null,
) {
    /** The days left and the title, e.g. "۳ روز تا تولد مریم". */
    fun text(c: Context, today: LocalDate): String = when (val left = day - today.toEpochDay()) {
        0L -> L.tr(c, "امروز") + ": " + title
        1L -> L.tr(c, "فردا") + ": " + title
        else -> L.tr(c, "{0} روز تا".replace("{0}", L.num(c, left))) + " " + title
    }
}
