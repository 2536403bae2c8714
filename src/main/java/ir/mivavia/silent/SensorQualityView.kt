package ir.mivavia.silent

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * نوارِ کیفیتِ حسگرها: دقتِ GPS و سطحِ مغناطیس‌سنج، هر کدام با سه ستون.
 * سطح -۱ یعنی داده‌ای نیست.
 */
class SensorQualityView(c: Context) : View(c) {
    /** دقتِ GPS به متر؛ null یعنی موقعیتی نیست. */
    var gpsMeters: Float? = null
    /** موقعیتِ GPS کهنه است. */
    var stale: Boolean = false
    /** سطحِ مغناطیس‌سنج (۰ تا ۳، -۱=نداشت). */
    var sensorLevel: Int = -1
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val d = resources.displayMetrics.density
        val w = width / 2f                 // دو نیمه: چپ GPS، راست مغناطیس
        val gps = gpsMeters?.let {
            // A stale fix scores 0 whatever its accuracy. Otherwise 15 m gives 3, 50 m gives 2,
            // 500 m gives 1 and over 1000 m gives 0. No fix gives -1.
            if (stale) 0
            else if (it <= 20f) 3
            else if (it <= 100f) 2
            else if (it <= 1000f) 1
            else 0
        } ?: -1
        listOf(gps, sensorLevel).forEachIndexed { idx, level ->
            val x = idx * w + w / 2
            p.shader = null
            p.color = Ui.muted
            p.textAlign = Paint.Align.CENTER
            p.typeface = FontBook.face(context)
            p.textSize = 10 * d
            // Accuracy is truncated to whole metres, so 7.9 shows as 7 m.
            val label = if (idx == 0) "GPS" + (gpsMeters?.let { " \u00b1" + L.num(context, it.toInt()) + " m" } ?: " \u2014")
                else L.tr(context, "مغناطیس") + (if (level >= 0) (if (level == 0) " !" else "") else " \u2014")
            canvas.drawText(label, x, 13 * d, p)
            // سه ستونِ ریز زیرِ برچسب: به تعدادِ سطح روشن، بقیه ساده
            for (k in 0..2) {
                // Only the first level bars light up, all in one colour picked by level. A level
                // of 0 or -1 lights none.
                val color = if (k < level) (when (level) {
                    2 -> 0xFFC69F40.toInt()
                    3 -> 0xFF32A889.toInt()
                    else -> 0xFFCC667B.toInt()
                }) else Ui.border
                p.color = color
                // Bars are 11dp wide at 15dp steps, spanning x-21 to x+20dp. Bar k grows up from
                // 39dp, to 5, 10 or 15dp tall.
                val cx = x - 21 * d + k * 15 * d
                canvas.drawRoundRect(cx, 39 * d - (k + 1) * 5 * d, 11 * d + cx, 39 * d, 2 * d, 2 * d, p)
            }
        }
    }
}
