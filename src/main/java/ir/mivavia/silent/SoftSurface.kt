/*
 * Draws a rounded card with two faint offset shadow layers, a diagonal gradient fill and a thin
 * gradient outline. The dark or light palette is picked once, when the drawable is built, from the
 * stored theme. The inset flag moves the shadows up and left and changes the gradient's start
 * colour. One Paint is reused for every pass, so its style, colour, alpha and shader are set again
 * before each layer.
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

class SoftSurface(
    c: Context,
    private val fill: Int = 0xFFF4F7FA.toInt(),
    radius: Int = 20,
    private val inset: Boolean = false
) : Drawable() {
    /**
     * Read only once here, so a theme change shows only on a newly built drawable.
     */
    private val dark = Store(c).prefs.getString("app.theme", "pastel") == "midnight"
    private val density = c.resources.displayMetrics.density
    /**
     * Radius is given in dp and converted to pixels: 20 at density 2 gives a 40px corner.
     */
    private val corner = radius * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The alpha value passed to setAlpha, 0 to 255, applied on the next draw.
     */
    private var alphaLevel = 255

    /**
     * The start and end colours of the fill gradient; draw uses this pair only in dark mode.
     */
    val surfaceColors: IntArray
        get() = if (dark) intArrayOf(if (inset) 0xFF202640.toInt() else 0xFF354965.toInt(), 0xFF2C2C4B.toInt())
        else intArrayOf(if (inset) 0xFFE4EAF1.toInt() else 0xFFFFFFFF.toInt(), fill)

    override fun draw(canvas: Canvas) {
        val b = RectF(bounds)
        // Shrinks the card by one density unit; the shadows then spread past it by up to 1.3
        // density units plus their offset.
        b.inset(density, density)
        paint.style = Paint.Style.FILL
        // The outer layer (i = 2) is drawn first; at density 3 the spreads are 3.9px and 1.95px.
        for (i in 2 downTo 1) {
            val spread = i * .65f * density
            val s = RectF(b)
            s.inset(-spread, -spread)
            s.offset(if (inset) -density else density, if (inset) -density else 2 * density)
            // Alpha i + 2 or i + 3 is only 3 to 5 out of 255, so the two layers stack into a faint
            // edge.
            paint.color = if (dark) Color.argb(i + 3, 0, 0, 0) else Color.argb(i + 2, 139, 134, 190)
            // Integer scaling: with alphaLevel 128, alpha 4 becomes 4 * 128 / 255 = 2.
            paint.alpha = paint.alpha * alphaLevel / 255
            canvas.drawRoundRect(s, corner + spread, corner + spread, paint)
        }
        // Shadow colours left a near-zero alpha on the paint; reset it so the gradient draws
        // at the requested alpha.
        paint.alpha = alphaLevel
        // In light mode the gradient runs from white to fill mixed with white by Ui.blend at .45.
        paint.shader = LinearGradient(
            b.left, b.top, b.right, b.bottom,
            if (dark) surfaceColors else intArrayOf(0xFFFFFFFF.toInt(), Ui.blend(fill, 0xFFFFFFFF.toInt(), .45f)),
            null, Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(b, corner, corner, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density
        paint.shader = LinearGradient(
            b.left, b.top, b.right, b.bottom,
            if (dark) intArrayOf(0x886C91B1.toInt(), 0x22364E78.toInt())
            else intArrayOf(0xFFE8E7F7u.toInt(), 0xFFEEEDF8u.toInt()),
            null, Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(b, corner, corner, paint)
        paint.shader = null
        paint.style = Paint.Style.FILL
    }

    override fun setAlpha(alpha: Int) {
        alphaLevel = alpha
    }

    override fun setColorFilter(filter: ColorFilter?) {
        // One paint serves every pass, so the filter tints the shadows, the fill and the outline.
        paint.colorFilter = filter
    }

    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
