/*
 * Paints a full-bounds background for the current theme: a diagonal linear gradient from the theme
 * background to a second color, then a faint decorative layer chosen by the stored theme key. The
 * key and the accent and background colors from Ui are read once, at construction. A backdrop
 * built before Themes.apply changes Ui keeps the old colors until it is created again. Each draw
 * reuses one Paint and resets its shader, style and color between layers.
 */
package ir.mivavia.silent

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.sin

class ThemeBackdrop(c: Context) : Drawable() {
    /**
     * Defaults to "pastel" when no theme is stored. Keys with no branch in draw, such as "soft"
     * and "pastel", get only the gradient.
     */
    private val key = Store(c).prefs.getString("app.theme", "pastel")
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val accent = Ui.accent
    private val top = Ui.bg
    /**
     * Midnight ends on a fixed deep violet. Every other theme ends on the sky color blended with
     * white at factor .85.
     */
    private val bottom = if (key == "midnight") 0xFF231638.toInt() else Ui.blend(Ui.sky, Color.WHITE, .85f)
    override fun draw(canvas: Canvas) {
        val w = bounds.width().toFloat(); val h = bounds.height().toFloat()
        // The gradient runs corner to corner, from (0,0) to (w,h). It is rebuilt on every draw so
        // it follows the current bounds.
        paint.style = Paint.Style.FILL; paint.shader = LinearGradient(0f, 0f, w, h, top, bottom, Shader.TileMode.CLAMP); canvas.drawRect(bounds, paint)
        // The shader is cleared so the plain decoration color takes effect. Stroke width scales
        // with width, so a 1000 px wide backdrop gets a 2 px line.
        paint.shader = null; paint.color = Ui.blend(accent, Color.WHITE, .87f); paint.strokeWidth = w * .002f
        // Mosque outlines four arches centred at 12.5%, 37.5%, 62.5% and 87.5% of the width. Ocean
        // fills four stacked wave bands, each tinted slightly differently. Calm and mystic
        // alternate their shapes between the left and right edges. Midnight adds a translucent
        // radial glow near the top-left corner.
        when (key) {
            "mosque" -> { paint.style = Paint.Style.STROKE; repeat(4) { i -> val x = w * (.125f + i * .25f); val y = h * .83f; val r = w * .11f; val p = Path(); p.moveTo(x - r, h); p.lineTo(x - r, y); p.cubicTo(x - r, y - r, x, y - r, x, y - r * 1.7f); p.cubicTo(x, y - r, x + r, y - r, x + r, y); p.lineTo(x + r, h); canvas.drawPath(p, paint) } }
            "midnight" -> { paint.shader = RadialGradient(w * .15f, h * .08f, w * .8f, 0x3341D9ED, 0, Shader.TileMode.CLAMP); canvas.drawRect(bounds, paint); paint.shader = null }
            "ocean" -> repeat(4) { i -> val p = Path(); p.moveTo(0f, h * .7f + i * h * .04f); p.cubicTo(w * .3f, h * .6f + i * h * .06f, w * .6f, h * .86f, w, h * .73f + i * h * .035f); p.lineTo(w, h); p.lineTo(0f, h); p.close(); paint.color = Ui.blend(accent, Color.WHITE, .93f - i * .018f); canvas.drawPath(p, paint) }
            "calm" -> { paint.style = Paint.Style.STROKE; repeat(6) { i -> val x = w * (if (i % 2 == 0) .04f else .96f); val y = h * (.12f + i * .12f); val p = Path(); p.moveTo(x, y); p.cubicTo(x + w * .12f, y - h * .04f, x + w * .1f, y + h * .07f, x, y + h * .11f); p.cubicTo(x - w * .1f, y + h * .07f, x - w * .1f, y - h * .03f, x, y); canvas.drawPath(p, paint) } }
            "mystic" -> { repeat(8) { i -> val x = if (i % 2 == 0) w * .06f else w * .94f; val y = h * (.07f + i * .12f); paint.shader = RadialGradient(x, y, w * .17f, Ui.blend(accent, Color.WHITE, .8f), 0, Shader.TileMode.CLAMP); canvas.drawCircle(x, y, w * .17f, paint) }; paint.shader = null }
            // star outlines alternating between an outer and an inner radius
            "tazhib" -> { paint.style = Paint.Style.STROKE; repeat(8) { i -> val x = if (i % 2 == 0) w * .03f else w * .97f; val y = h * (.06f + i * .13f); val path = Path(); repeat(17) { j -> val a = Math.PI * j / 8; val r = if (j % 2 == 0) w * .1f else w * .045f; val px = x + cos(a).toFloat() * r; val py = y + sin(a).toFloat() * r; if (j == 0) path.moveTo(px, py) else path.lineTo(px, py) }; path.close(); canvas.drawPath(path, paint) } } 
        }
    }
    /**
     * Alpha and the color filter only change the shared Paint, so they affect every layer drawn
     * after them.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    /**
     * Reported as opaque; the first layer fills the whole bounds.
     */
    @Deprecated("Deprecated in Android") override fun getOpacity() = PixelFormat.OPAQUE
}
