/*
 * Parses and validates widget silence durations in minutes and applies per-slot custom durations
 * to presets. It also formats the symbol, number and label that a widget button shows. label
 * depends on iconKey, and both number and label use hoursText.
 */
package ir.mivavia.silent

import java.util.Locale

object WidgetDuration {
    const val STOP_ID = "action_stop"
    val stopPreset = Preset(STOP_ID, "پایان سایلنت", 1)
    val iconKeys = listOf("auto", "moon", "bell", "stop", "work", "book", "coffee", "star", "prayer", "bed", "graduation", "worship")
    val iconNames = listOf(
        "خودکار؛ عدد زمان یا آیکون حالت",
        "ماه / خواب",
        "زنگ",
        "پایان / توقف",
        "کار / جلسه",
        "کتاب / مطالعه",
        "فنجان / استراحت",
        "ستاره",
        "مسجد / نماز",
        "تخت / خواب",
        "تحصیل / کلاس",
        "نمازخوان",
    )

    /**
     * An explicit icon other than auto wins. Otherwise stop presets get stop, sleep presets get
     * moon, and all others stay auto.
     */
    fun iconKey(preset: Preset, selected: String): String = when {
        selected in iconKeys && selected != "auto" -> selected
        preset.isStop -> "stop"
        preset.sleep -> "moon"
        else -> "auto"
    }

    // Converts Persian and Arabic-Indic digits to ASCII and accepts only plain digit strings
    private fun part(text: String): Int? {
        val digits = text.trim().map { c ->
            when (c) {
                in '۰'..'۹' -> '0' + (c - '۰')
                in '٠'..'٩' -> '0' + (c - '٠')
                else -> c
            }
        }.joinToString("").takeIf { it.isNotEmpty() && it.all { ch -> ch in '0'..'9' } }
        return digits?.toIntOrNull()
    }

    fun parse(hours: String, minutes: String): Int? {
        val h = part(hours) ?: return null
        val m = part(minutes) ?: return null
        // Both range checks can pass while the total still fails. 2 and 30 give 150, but 0 and 0
        // give 0, and 168 and 59 give 10139, so both fail the 1..10080 check.
        if (h !in 0..168 || m !in 0..59) return null
        val total = h * 60 + m
        return total.takeIf { it in 1..10080 }
    }

    /**
     * Returns base for a stop preset, a missing or mismatched config, an out-of-range value or an
     * unchanged duration. Otherwise it copies base with the custom minutes and an id built from
     * widget, slot and preset id.
     */
    fun effective(base: Preset, widgetId: Int, slot: Int, custom: WidgetSlotConfig?): Preset =
        if (base.isStop || custom == null || custom.presetId != base.id ||
            custom.minutes !in 1..10080 || custom.minutes == base.minutes
        ) {
            base
        } else {
            base.copy(
                id = "widget-$widgetId-$slot-${base.id}",
                minutes = custom.minutes,
            )
        }

    /**
     * For example, 90 minutes is formatted as 1:30 and then passed to Core.fa.
     */
    fun hoursText(minutes: Int): String =
        Core.fa("%d:%02d".format(Locale.US, minutes / 60, minutes % 60))

    fun number(preset: Preset, hoursFormat: Boolean): String = when {
        preset.isStop -> "■"
        preset.sleep -> "☾"
        hoursFormat -> hoursText(preset.minutes)
        else -> Core.fa(preset.minutes)
    }

    fun label(preset: Preset, hoursFormat: Boolean, icon: String = "auto"): String {
        val key = iconKey(preset, icon)
        return if (preset.isStop) "پایان سایلنت"
        else if (!preset.sleep && key == "auto") {
            if (hoursFormat) "ساعت:دقیقه" else "دقیقه"
        } else if (hoursFormat && preset.minutes % 60 == 0)
            Core.fa(preset.minutes / 60) + " ساعت"
        else if (hoursFormat) "${hoursText(preset.minutes)} ساعت"
        else "${Core.fa(preset.minutes)} دقیقه"
    }
}
