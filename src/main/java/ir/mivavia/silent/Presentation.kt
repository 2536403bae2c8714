/*
 * Formats dates, weekdays, clock times and digits for a language tag and a calendar kind, and
 * divides a widget height among its rows. date converts a LocalDate through CalendarMath for
 * "solar" or "lunar", or keeps it Gregorian, then gets month words from monthName and passes the
 * whole string through digits so every numeral uses the language's script. monthName asks the
 * optional localizedMonth hook before using its built-in tables. The height helpers all delegate
 * to space, so its weights set every row size.
 */
package ir.mivavia.silent

import java.time.LocalDate
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

object Presentation {
    val languages = listOf("fa", "en", "ar", "ur", "fa-AF", "ps", "ckb", "ku", "az", "tg", "ka", "hy")
    val solarEn = listOf("Farvardin", "Ordibehesht", "Khordad", "Tir", "Mordad", "Shahrivar", "Mehr", "Aban", "Azar", "Dey", "Bahman", "Esfand")
    val solarAr = listOf("\u0641\u0631\u0648\u0631\u062f\u064a\u0646", "\u0623\u0631\u062f\u064a\u0628\u0647\u0634\u062a", "\u062e\u0631\u062f\u0627\u062f", "\u062a\u064a\u0631", "\u0645\u0631\u062f\u0627\u062f", "\u0634\u0647\u0631\u064a\u0648\u0631", "\u0645\u0647\u0631", "\u0622\u0628\u0627\u0646", "\u0622\u0630\u0631", "\u062f\u064a", "\u0628\u0647\u0645\u0646", "\u0625\u0633\u0641\u0646\u062f")
    val lunarEn = listOf("Muharram", "Safar", "Rabi I", "Rabi II", "Jumada I", "Jumada II", "Rajab", "Sha'ban", "Ramadan", "Shawwal", "Dhu al-Qadah", "Dhu al-Hijjah")
    val lunarAr = listOf("محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة")
    /**
     * When set, a non-null result for (kind, month, language) replaces the built-in month names;
     * null falls through to them.
     */
    var localizedMonth: ((String, Int, String) -> String?)? = null

    /**
     * Any value not in languages, including null, falls back to "fa".
     */
    fun language(value: String?) = languages.firstOrNull { it == value } ?: "fa"

    /**
     * Reads ASCII, Arabic-Indic and Extended Arabic-Indic digits as numbers, then rewrites each
     * one in the target script; other characters pass through unchanged, so "12" with "ar" becomes
     * U+0661 U+0662.
     */
    fun digits(value: Any, lang: String): String = value.toString().map { character ->
        val digit = when (character) {
            in '0'..'9' -> character - '0'
            in '۰'..'۹' -> character - '۰'
            in '٠'..'٩' -> character - '٠'
            else -> return@map character
        }
        // Unknown language tags get the U+06F0-based digits, the same as "fa".
        val base = when (lang) {
            "ar" -> 0x0660
            "en", "az", "hy", "ka", "ku", "tg" -> 0x0030
            else -> 0x06F0
        }
        (base + digit).toChar()
    }.joinToString("")

    /**
     * month is 1-based, and values outside 1..12 throw from the list index or Month.of.
     */
    fun monthName(kind: String, month: Int, lang: String): String {
        localizedMonth?.invoke(kind, month, lang)?.let { return it }
        // Any kind other than "solar" or "lunar" uses the JDK Gregorian month name for the
        // language tag.
        return when (kind) {
            "solar" -> when (lang) {
                "ar" -> solarAr
                "en", "az", "hy", "ka", "ku", "tg" -> solarEn
                "ps", "fa-AF" -> listOf("حمل", "ثور", "جوزا", "سرطان", "اسد", "سنبله", "میزان", "عقرب", "قوس", "جدی", "دلو", "حوت")
                else -> CalendarMath.months
            }[month - 1]
            "lunar" -> when (lang) {
                "ar" -> lunarAr
                "en", "az", "hy", "ka", "ku", "tg" -> lunarEn
                else -> CalendarMath.lunarMonths
            }[month - 1]
            else -> Month.of(month).getDisplayName(TextStyle.FULL, Locale.forLanguageTag(lang))
        }
    }

    fun date(date: LocalDate, kind: String, words: Boolean, lang: String, offset: Int = 0): String {
        val (year, month, day) = when (kind) {
            "solar" -> CalendarMath.solar(date).let { Triple(it.year, it.month, it.day) }
            "lunar" -> CalendarMath.lunar(date, offset).let { Triple(it.year, it.month, it.day) }
            else -> Triple(date.year, date.monthValue, date.dayOfMonth)
        }
        // Without words the month is zero-padded in ASCII and converted later by digits, so 3
        // becomes "03".
        val monthPart = if (words) monthName(kind, month, lang) else "%02d".format(Locale.US, month)
        // The lunar conversion runs a second time only to read official; an unofficial date gets "
        // ≈" after the digit conversion.
        val extra = if (kind == "lunar" && !CalendarMath.lunar(date, offset).official) " ≈" else ""
        return digits("$year / $monthPart / ${"%02d".format(Locale.US, day)}", lang) + extra
    }

    // Wraps the whole date and each of its parts in bidi isolates so the parts keep their order in RTL text.
    fun orderedDate(value: String): String =
        "\u2066" + value.split(" / ").joinToString(" / ") { "\u2068$it\u2069" } + "\u2069"

    /**
     * Only "fa" and "fa-AF" use CalendarMath's weekday table; every other tag uses the JDK's
     * localized day name.
     */
    fun weekday(date: LocalDate, lang: String): String =
        if (lang in listOf("fa", "fa-AF")) CalendarMath.weekdays[CalendarMath.weekday(date)]
        else date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.forLanguageTag(lang))

    /**
     * minutes counts from midnight, so 90 gives "01:30"; null shows a dash.
     */
    fun time(minutes: Int?, lang: String): String =
        if (minutes == null) "—" else digits("%02d:%02d".format(Locale.US, minutes / 60, minutes % 60), lang)

    data class Space(val date: Int, val hero: Int, val prayer: Int, val silent: Int, val place: Int = 0)

    fun block(value: Int) = value.coerceIn(0, 2)
    /**
     * Mode 0 is forced to 1 below a height of 260; block clamps every mode to 0..2.
     */
    fun effectiveBlock(value: Int, height: Int) = if (value == 0 && height < 260) 1 else block(value)
    /**
     * Example: at height 200 and scale 1, 40 lies within 26..48 and under the cap of 56. At height
     * 80, 16 is raised to 26, then capped to 22, so the cap wins over the minimum.
     */
    fun dateHeight(height: Int, scale: Float) = (height * 0.2f * scale).toInt().coerceIn(26, 48).coerceAtMost((height * 0.28f).toInt())

    /**
     * Example: height 300, scale 1, prayer 1, silent 1 gives date 48, place 16 and available 226.
     * With total weight 2.85, prayer is 59 and silent is 79. Hero takes the remainder, 88, so it
     * absorbs the truncation.
     */
    fun space(height: Int, prayer: Int, silent: Int, scale: Float): Space {
        val date = dateHeight(height, scale)
        val place = if (prayer == 2) 0 else 16
        val available = (height - 10 - date - place).coerceAtLeast(1)
        // Mode 2 gives a row zero weight and zero height, and mode 0 gives it a larger share than
        // mode 1.
        val prayerWeight = when (prayer) { 0 -> 0.95f; 2 -> 0f; else -> 0.75f }
        val silentWeight = when (silent) { 0 -> 1.15f; 2 -> 0f; else -> 1f }
        val heroWeight = 1.1f
        val totalWeight = heroWeight + prayerWeight + silentWeight
        val prayerHeight = (available * prayerWeight / totalWeight).toInt()
        val silentHeight = (available * silentWeight / totalWeight).toInt()
        return Space(date, available - prayerHeight - silentHeight, prayerHeight, silentHeight, place)
    }

    fun silentHeight(height: Int, mode: Int, scale: Float, prayer: Int = 1) =
        space(height, prayer, mode, scale).silent

    /**
     * mode is passed as the prayer mode here, and silent as the silent mode.
     */
    fun prayerHeight(height: Int, mode: Int, scale: Float, silent: Int = 1) =
        space(height, mode, silent, scale).prayer

    /**
     * The hero height loses 8 more and never drops below 12.
     */
    fun heroHeight(height: Int, prayer: Int, silent: Int, scale: Float = 1.2f) =
        (space(height, prayer, silent, scale).hero - 8).coerceAtLeast(12)

    fun dateKey(widget: Int, kind: String) = "widget.$widget.date.$kind.words"
    /**
     * Clamps the lunar offset that date passes to CalendarMath.lunar to -3..3.
     */
    fun lunarOffset(value: Int) = value.coerceIn(-3, 3)
}
