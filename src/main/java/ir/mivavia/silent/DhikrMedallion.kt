/*
 * Draws a circular progress ring: a filled disc, a pale full-circle track, then a gradient arc
 * that starts at the top and sweeps clockwise by fraction. setAlpha scales every layer. Setting
 * fraction does not redraw, so callers must invalidate.
 */
package ir.mivavia.silent

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.min

class DhikrMedallion(c: Context) : Drawable() {
    private val d = c.resources.displayMetrics.density; private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var fraction = 0f
    private var alphaLevel = 255
    override fun draw(canvas: Canvas) {
        // A 12dp inset keeps the 15dp stroke inside the bounds; 200px bounds at density 1 give r
        // 88.
        val cx = bounds.exactCenterX(); val cy = bounds.exactCenterY(); val r = min(bounds.width(), bounds.height()) / 2f - 12 * d
        // Alpha is reapplied after each color assignment, because setting a color replaces paint
        // alpha; alphaLevel 128 on an opaque color gives 128.
        paint.style = Paint.Style.FILL; paint.color = if (Ui.dark) Ui.sky else Color.WHITE; paint.alpha = paint.alpha * alphaLevel / 255
        canvas.drawCircle(cx, cy, r - 7 * d, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 15 * d; paint.color = Ui.tone(0xFFE4E0FB.toInt()); paint.alpha = paint.alpha * alphaLevel / 255; paint.strokeCap = Paint.Cap.ROUND
        canvas.drawCircle(cx, cy, r, paint)
        // The shader replaces the track color for the arc, while stroke width, round cap and alpha
        // carry over.
        paint.shader = LinearGradient(cx - r, cy - r, cx + r, cy + r, intArrayOf(0xFF9A8BFF.toInt(), 0xFF6235F4.toInt()), null, Shader.TileMode.CLAMP)
        // Clamping makes 1.5 draw a full ring, while zero or negative skips the arc.
        if (fraction > 0f) canvas.drawArc(RectF(cx - r, cy - r, cx + r, cy + r), -90f, 360f * fraction.coerceIn(0f, 1f), false, paint)
        // Cleared so the next draw's disc and track use plain colors.
        paint.shader = null
    }
    override fun setAlpha(alpha: Int) { alphaLevel = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
}
