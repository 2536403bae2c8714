/*
 * Lists the reminder icon keys, with display names matched to them by index, and maps a key to a
 * single text symbol.
 */
package ir.mivavia.silent

object ReminderIcons {
    val keys = listOf(
        "none",
        "bell",
        "medicine",
        "prayer",
        "work",
        "birthday",
        "study",
        "water",
        "sport"
    )

    val names = listOf(
        "بدون آیکون",
        "یادآور",
        "دارو",
        "نماز",
        "کار",
        "تولد",
        "مطالعه",
        "آب",
        "ورزش"
    )

    /**
     * Any key not listed, "bell" included, gets the default mark, and "none" maps to an empty
     * string.
     */
    fun mark(k: String) = when (k) {
        "medicine" -> "✚"
        "prayer" -> "☪"
        "work" -> "▣"
        "birthday" -> "☆"
        "study" -> "▤"
        "water" -> "◉"
        "sport" -> "◇"
        "none" -> ""
        else -> "◷"
    }
}
