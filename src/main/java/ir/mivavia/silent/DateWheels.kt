/*
 * Builds a three-wheel date picker whose year, month and day wheels show a date in the solar,
 * lunar or Gregorian calendar, with mode buttons above the wheels. The chosen date is always
 * clamped to 1921-01-01..2121-12-31, and each mode shows that span through parts(). The year and
 * month wheels call limits() on change to narrow the month and day ranges. changeMode()
 * re-expresses the current date in the new calendar, and date() converts the wheel values back to
 * a LocalDate.
 */
package ir.mivavia.silent

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.time.LocalDate
import java.time.YearMonth

class DateWheels @JvmOverloads constructor(
    private val c: Context,
    initial: LocalDate,
    private val allowLunar: Boolean = false,
    private val compact: Boolean = false,
) {
    val view = Ui.column(c)
    private val row = WheelUi.row(c).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }
    private var mode = "solar"
    private val adjustment = CalendarData(c).lunarAdjust()
    /**
     * True while changeMode() sets wheel values, so the value listener skips limits() until the
     * new mode is fully applied.
     */
    private var changing = false
    private val minimum = LocalDate.of(1921, 1, 1)
    private val maximum = LocalDate.of(2121, 12, 31)
    private val selected = initial.coerceIn(minimum, maximum)
    /**
     * The last exact date, which date() returns unchanged while the wheels still show its parts in
     * the current mode.
     */
    private var exactSelection = selected
    /**
     * The 1299..1500 bounds hold only until the first mode change, which resets the year range
     * from parts(minimum) and parts(maximum).
     */
    private val year = WheelUi.add(c, row, "سال", 1299, 1500, CalendarMath.solar(selected).year)
    private val month = WheelUi.add(
        c,
        row,
        "ماه",
        1,
        12,
        CalendarMath.solar(selected).month,
        1.3f,
    )
    private val day = WheelUi.add(c, row, "روز", 1, 31, CalendarMath.solar(selected).day)
    private val buttons = LinkedHashMap<String, Button>()
        init { year.layoutDirection = View.LAYOUT_DIRECTION_LTR
            year.textDirection = View.TEXT_DIRECTION_LTR
            month.textSizeCompat(DisplayScale.sp(c, 16f))
            val modes = WheelUi.row(c)
            (listOf("solar" to "شمسی") +
                (if (allowLunar) listOf("lunar" to "قمری") else emptyList()) +
                listOf("gregorian" to "میلادی")).forEach { (key, label) -> val b =
                Ui.button(c, label, Ui.sky) { changeMode(key) }; b.tag = "date-mode-$key"; buttons[key] = b
                modes.addView(b, LinearLayout.LayoutParams(0, -2, 1f)) }
            Ui.add(view, modes, top = 0); Ui.add(view, row, top = 8)
            // The day wheel has no listener because only year and month changes alter the valid
            // month and day ranges.
            val listen = NumberPicker.OnValueChangeListener { _, _, _ -> if (!changing) limits() }
            year.setOnValueChangedListener(listen)
            month.setOnValueChangedListener(listen)
            if (compact) listOf(year, month, day).forEach { it.textSizeCompat(DisplayScale.sp(c, if (it === month) 14f else 18f)); it.layoutParams.height = Ui.dp(c, 112) }
            if (compact) buttons.values.forEach { it.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScale.sp(c, 14f)) }
            names(); limits(); markMode()
    }
    /**
     * Splits a date into year, month and day in the current mode, for example Gregorian 2024-03-05
     * gives [2024, 3, 5].
     */
    private fun parts(date: LocalDate): IntArray = if (mode == "solar") CalendarMath.solar(date).let {
        intArrayOf(it.year, it.month, it.day) } else if (mode == "lunar") CalendarMath.lunar(date, adjustment).let {
        intArrayOf(it.year, it.month, it.day) } else intArrayOf(date.year, date.monthValue, date.dayOfMonth)
    /**
     * The old labels are cleared before the range is set, so the label array and the range never
     * disagree.
     */
    private fun names() { month.displayedValues = null
        month.minValue = 1; month.maxValue = 12
        month.displayedValues = (1..12).map { Presentation.monthName(mode, it, L.code(c)) }.toTypedArray() }
    /**
     * Narrows months at the edge years and days at the edge months, for example Gregorian year
     * 2121 keeps months 1..12 and, in month 12, days 1..31.
     */
    private fun limits() { val lower = parts(minimum)
        val upper = parts(maximum)
        val min = if (year.value == lower[0]) lower[1] else 1
        val max = if (year.value == upper[0]) upper[1] else 12
        val old = month.value.coerceIn(min, max)
        month.displayedValues = null
        // Widening to 1..12 first means the narrowing steps never pass through a range where min
        // exceeds max.
        month.minValue = 1; month.maxValue = 12
        month.minValue = min; month.maxValue = max
        month.displayedValues = (min..max).map { Presentation.monthName(mode, it, L.code(c)) }.toTypedArray()
        month.value = old
        val days = if (mode == "solar") CalendarMath.days(year.value, month.value)else if (mode == "lunar") CalendarMath.lunarDays(year.value, month.value)else YearMonth.of(year.value, month.value).lengthOfMonth()
        val firstDay = if (year.value == lower[0] && month.value == lower[1]) lower[2] else 1
        val lastDay = if (year.value == upper[0] && month.value == upper[1]) upper[2] else days
        val oldDay = day.value.coerceIn(firstDay, lastDay)
        // Same widen-then-narrow order as for months, with max set before the new min.
        day.minValue = 1; day.maxValue = lastDay; day.minValue = firstDay; day.value = oldDay }
    fun date(): LocalDate {
        val current = parts(exactSelection)
        // Returns the stored date when the wheels still show it, so it is not converted back
        // through the wheel values.
        if (current.contentEquals(intArrayOf(year.value, month.value, day.value))) return exactSelection
        return if (mode == "solar") CalendarMath.gregorian(SolarDate(year.value, month.value, day.value))
        else if (mode == "lunar") CalendarMath.fromLunar(year.value, month.value, day.value, adjustment)
        else LocalDate.of(year.value, month.value, day.value)
    }
    private fun markMode() { buttons.forEach { (key, b) ->
        b.isSelected = key == mode; b.setTextColor(if (key == mode) Ui.accent else Ui.ink) } }
    /**
     * Reads the date in the old mode before switching, then sets the year range, month labels,
     * month, limits and day in that order.
     */
    private fun changeMode(value: String) {
        if (mode == value) return
        val current = date()
        exactSelection = current
        changing = true
        mode = value
        val lower = parts(minimum)
        val upper = parts(maximum)
        val chosen = parts(current)
        // Widening to 1..3000 first lets the new year bounds be set in either direction without
        // min exceeding max.
        year.minValue = 1; year.maxValue = 3000
        year.minValue = lower[0]; year.maxValue = upper[0]
        year.value = chosen[0]; names(); month.value = chosen[1]; limits()
        day.value = chosen[2]; markMode(); changing = false
    }
}
