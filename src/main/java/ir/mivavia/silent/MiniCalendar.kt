/*
 * Draws the current solar month into a bitmap. The title, weekday headers and day grid are each
 * placed row by row. Holidays and the seventh weekday column are drawn in a contrast red. Today
 * sits on a highlight behind its number. Columns are mirrored for right-to-left languages.
 */
package ir.mivavia.silent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.time.LocalDate

/** Month-view calendar drawn into a bitmap. */
object MiniCalendar {
    fun bitmap(c: Context, width: Int, height: Int, color: Int): Bitmap {
        // Both sides are clamped to 40–700 pixels.
        val w = width.coerceIn(40, 700)
        val h = height.coerceIn(40, 700)
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(b)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = FontBook.face(c)
            textAlign = Paint.Align.CENTER
        }
        // Each accent has a lighter shade for white text and a darker one otherwise.
        val red = if (color == Color.WHITE) 0xFFFFB6C3.toInt() else 0xFFA33B60.toInt()
        val data = CalendarData(c)
        val today = data.today()
        val s = CalendarMath.solar(today)
        val first = CalendarMath.gregorian(s.copy(day = 1))
        val offset = CalendarMath.weekday(first)
        val days = CalendarMath.days(s.year, s.month)
        // Full weeks are rounded up; offset 3 and 31 days give (3+31+6)/7 = 5 rows.
        val rows = (offset + days + 6) / 7
        // Two extra rows hold the title and the weekday headers.
        val rh = h.toFloat() / (rows + 2)
        val cw = w / 7f
        // The text fits whichever is tighter, the cell width or the row height.
        val size = minOf(cw * 0.55f, rh * 0.62f)
        paint.color = color
        paint.textSize = size * 1.05f
        canvas.drawText("${Presentation.monthName("solar", s.month, L.code(c))} ${L.num(c, s.year)}", w / 2f, rh * 0.8f, paint)
        for (i in 0 until 7) {
            // In right-to-left layouts column 0 is drawn at the right edge.
            val x = (if (L.rtl(c)) 6 - i else i) * cw + cw / 2
            // Counting from Saturday, index 6 is Friday.
            paint.color = if (i == 6) red else color
            paint.textSize = size * 0.66f
            // Weekday headers start from a known Saturday.
            val letter = Presentation.weekday(LocalDate.of(2026, 3, 21).plusDays(i.toLong()), L.code(c))
            canvas.drawText(letter.take(2), x, rh * 1.8f, paint)
        }
        for (d in 1..days) {
            val index = offset + d - 1
            val date = first.plusDays((d - 1).toLong())
            val column = if (L.rtl(c)) 6 - (index % 7) else index % 7
            val x = column * cw + cw / 2
            // Day rows start after the title and header rows, and y is the centre of the cell.
            val y = (index / 7 + 2) * rh + rh / 2
            val holiday = data.events(date).holiday
            paint.color = if (holiday) red else color
            paint.textSize = size
            if (date == today) PencilToday(if (color == Color.WHITE) 0xFFF4EC74.toInt() else 0xFF4263D7.toInt()).apply {
                setBounds((x - cw / 2).toInt(), (y - rh / 2).toInt(), (x + cw / 2).toInt(), (y + rh / 2).toInt())
                draw(canvas)
            }
            // Shifting by half of ascent plus descent centres the digits vertically on y.
            canvas.drawText(L.num(c, d), x, y - (paint.ascent() + paint.descent()) / 2, paint)
        }
        return b
    }
}
