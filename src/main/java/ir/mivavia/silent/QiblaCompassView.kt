/*
 * Paints a compass dial whose ring turns against heading, plus an arrow pointing along bearing
 * relative to heading. The properties are plain fields, so callers must invalidate the view after
 * changing them. One Paint carries style, shader and color from section to section, so each
 * section sets what it needs before drawing. With heading null the ring stays unrotated and no
 * arrow is drawn.
 */
package ir.mivavia.silent

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

class QiblaCompassView(c: Context) : View(c) {
    /**
     * Degrees; null hides the arrow even when bearing is set.
     */
    var heading: Double? = null
    var bearing: Double? = null
    var targetReady = false
    /**
     * Moves and shrinks the dial, lengthens the arrow and replaces the top triangle with the icon
     * box.
     */
    var shrineTarget = false
    /**
     * mutate keeps the setTint calls below from tinting other drawables that share its state.
     */
    private val shrine by lazy { context.getDrawable(R.drawable.menu_prayer)!!.mutate() }
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width, height).toFloat()
        val cx = width / 2f
        // Shrine mode moves the dial down by 7% of size and cuts the radius from .42 to .38 of it,
        // freeing room above for the icon: with size 400 the dial top sits 124 rather than 168
        // above mid-height.
        val cy = height / 2f + if (shrineTarget) size * .07f else 0f
        val radius = size * if (shrineTarget) .38f else .42f
        p.style = Paint.Style.FILL
        p.shader = RadialGradient(cx, cy + radius * .08f, radius * 1.2f,
            intArrayOf(0x30526278, 0), null, Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy + radius * .08f, radius * 1.18f, p)

        // Stacked discs at 1.07, 1.0 and .94 of the radius form the rim and face.
        p.shader = LinearGradient(cx - radius, cy - radius, cx + radius, cy + radius,
            intArrayOf(0xFFF0EDFF.toInt(), 0xFFFFFFFF.toInt(), 0xFFEAE5FF.toInt(), 0xFFE1DAFF.toInt()),
            floatArrayOf(0f, .35f, .7f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, radius * 1.07f, p)
        p.shader = LinearGradient(cx - radius, cy - radius, cx + radius, cy + radius,
            intArrayOf(0xFFEEEAFF.toInt(), 0xFFFAF9FF.toInt(), 0xFFFFFFFF.toInt()),
            null, Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, radius, p)
        p.shader = RadialGradient(cx - radius * .3f, cy - radius * .4f, radius * 1.8f,
            intArrayOf(0xFFFFFFFF.toInt(), 0xFFEEF3F5.toInt()), null, Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, radius * .94f, p)
        p.shader = null
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1f
        p.color = 0x1058867C
        // Twelve cubic loops, each leaving and returning to the centre, repeat every 30 degrees.
        repeat(12) {
            canvas.save()
            canvas.rotate(it * 30f, cx, cy)
            val path = Path()
            path.moveTo(cx, cy)
            path.cubicTo(cx - radius * .25f, cy - radius * .42f, cx + radius * .25f,
                cy - radius * .42f, cx, cy)
            canvas.drawPath(path, p)
            canvas.restore()
        }
        // Rotating compass ring and labels.
        canvas.save()
        // Until restore, everything turns by minus heading, so N keeps pointing toward heading
        // zero.
        canvas.rotate(-(heading?.toFloat() ?: 0f), cx, cy)
        // 72 ticks; multiples of 30 start further in and are thicker. x uses sin and y uses minus
        // cos, so 0 degrees is up and angles run clockwise.
        for (degree in 0 until 360 step 5) {
            val radian = Math.toRadians(degree.toDouble())
            val major = degree % 30 == 0
            val outer = radius * if (major) .86f else .91f
            p.color = if (major) 0xFF9789DC.toInt() else 0x509789DC
            p.strokeWidth = if (major) 2f else 1f
            canvas.drawLine(cx + sin(radian).toFloat() * outer, cy - cos(radian).toFloat() * outer,
                cx + sin(radian).toFloat() * radius * .95f, cy - cos(radian).toFloat() * radius * .95f, p)
        }
        p.style = Paint.Style.FILL
        p.textAlign = Paint.Align.CENTER
        p.textSize = radius * .105f
        p.typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
        // Shifting each baseline down by .35 of the text size roughly centres the letter on its
        // point.
        listOf("N", "E", "S", "W").forEachIndexed { index, label ->
            val radian = Math.toRadians(index * 90.0)
            p.color = if (index == 0) 0xFF348879.toInt() else 0xFF627584.toInt()
            canvas.drawText(label, cx + sin(radian).toFloat() * radius * .72f,
                cy - cos(radian).toFloat() * radius * .72f + p.textSize * .35f, p)
        }
        canvas.restore()

        (if (heading == null) null else bearing)?.let { qibla ->
            canvas.save()
            canvas.rotate(QiblaMath.delta(qibla, heading ?: 0.0).toFloat(), cx, cy)
            val aligned = if (shrineTarget) targetReady else heading != null && kotlin.math.abs(QiblaMath.delta(qibla, heading ?: 0.0)) < 5.0
            val arrow = Path()
            arrow.moveTo(cx, cy - radius * if (shrineTarget) .76f else .62f)
            arrow.lineTo(cx - radius * .125f, cy + radius * .21f)
            arrow.quadTo(cx, cy + radius * .10f, cx + radius * .125f, cy + radius * .21f)
            arrow.close()
            p.shader = LinearGradient(cx, cy - radius * .60f, cx + radius * .12f,
                cy + radius * .2f, 0xFFA795FF.toInt(), 0xFF6331FA.toInt(), Shader.TileMode.CLAMP)
            canvas.drawPath(arrow, p)
            // Clearing the shader lets the plain colors below take effect.
            p.shader = null
            p.color = 0xFFFFFFFF.toInt()
            canvas.drawCircle(cx, cy, radius * .052f, p)
            // Outside shrine mode a small block with a band across it sits just beyond the arrow
            // tip, from .66 to .82 of the radius.
            if (!shrineTarget) {
                p.color = 0xFF283341.toInt()
                canvas.drawRoundRect(cx - radius * .075f, cy - radius * .82f,
                    cx + radius * .075f, cy - radius * .66f, radius * .02f, radius * .02f, p)
                p.color = 0xFFEBD998.toInt()
                canvas.drawRect(cx - radius * .075f, cy - radius * .78f,
                    cx + radius * .075f, cy - radius * .755f, p)
            }
            canvas.restore()
        }
        // Drawn after restore, so this marker stays at the top of the view whatever the heading.
        if (shrineTarget) {
            val icon = Ui.dp(context, 12)
            val top = cy - radius - Ui.dp(context, 8)
            val target = RectF(cx - icon, top - icon * 2, cx + icon, top)
            p.style = Paint.Style.FILL
            p.color = 0xFFFFFFFF.toInt()
            canvas.drawRoundRect(target.left - 6f, target.top - 6f, target.right + 6f, target.bottom + 6f, 8f, 8f, p)
            shrine.setTint(if (targetReady) 0xFF188E80.toInt() else Ui.accent)
            shrine.setBounds(target.left.toInt(), target.top.toInt(), target.right.toInt(), target.bottom.toInt())
            shrine.draw(canvas)
        } else {
            val top = Path()
            top.moveTo(cx, cy - radius - Ui.dp(context, 10))
            top.lineTo(cx - Ui.dp(context, 5), cy - radius - Ui.dp(context, 19))
            top.lineTo(cx + Ui.dp(context, 5), cy - radius - Ui.dp(context, 19))
            top.close()
            p.color = Ui.accent
            canvas.drawPath(top, p)
        }
    }
}
