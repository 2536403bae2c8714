/*
 * Shows numbers with Persian digits and thousands separators, and keeps an EditText formatted
 * while the user types. display turns any input into ASCII digits and '.' through clean, groups
 * the whole part in threes with '٬', then converts every digit to Persian through digits. attach
 * sets up the field's keyboard, length limit and direction, formats its current text, then adds a
 * watcher that runs display after each edit and moves the cursor back to the same digit.
 */
package ir.mivavia.silent

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText

object FinanceNumbers {
    fun digits(value: Any): String = value.toString().map { if (Character.digit(it, 10) >= 0) '۰' + Character.digit(it, 10) else it }.joinToString("")
    private fun clean(value: String): String = value.filterNot { it in ",٬ " }.map { when { it == '٫' -> '.'; Character.digit(it, 10) >= 0 -> '0' + Character.digit(it, 10); else -> it } }.joinToString("")
    fun display(value: String): String {
        val raw = clean(value)
        if (raw.isEmpty()) return ""
        // Text that is not a plain number keeps its characters, with only the digits changed.
        if (!raw.matches(Regex("[0-9]*(\\.[0-9]*)?"))) return digits(value)
        val parts = raw.split('.', limit = 2)
        // Reversing, chunking and reversing again groups from the right: "1234567" becomes "765",
        // "432", "1", then "1٬234٬567".
        val whole = parts[0].reversed().chunked(3).joinToString("٬").reversed()
        return digits(whole + (if (parts.size == 2) "٫${parts[1]}" else ""))
    }

    fun attach(field: EditText, decimal: Boolean = true) {
        field.inputType = InputType.TYPE_CLASS_NUMBER or (if (decimal) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0)
        field.keyListener = DigitsKeyListener.getInstance("0123456789۰۱۲۳۴۵۶۷۸۹٠١٢٣٤٥٦٧٨٩,٬ " + if (decimal) ".٫" else "")
        field.filters = arrayOf(InputFilter.LengthFilter(32))
        field.textDirection = View.TEXT_DIRECTION_LTR
        field.setText(display(field.text.toString()))
        // Replacing the text fires afterTextChanged again, so this flag stops that nested call.
        var changing = false
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(e: Editable?) {
                if (changing || e == null) return
                val raw = e.toString()
                val formatted = display(raw)
                if (raw == formatted) return
                val cursor = field.selectionStart.coerceIn(0, raw.length)
                // Separators are skipped in this count, so it stays the same across formatting.
                val digitsBefore = raw.take(cursor).count { it.isDigit() || it == '.' || it == '٫' }
                var seen = 0
                var pos = 0
                // Stops just past the digit the cursor followed, so separators added before it
                // push the cursor along.
                while (pos < formatted.length && seen < digitsBefore) {
                    if (formatted[pos].isDigit() || formatted[pos] == '٫') seen++
                    pos++
                }
                changing = true
                e.replace(0, e.length, formatted)
                field.setSelection(pos.coerceAtMost(e.length))
                changing = false
            }
        })
    }
}
