/*
 * Paints a weather picture for a symbol code over a rounded radial-gradient backdrop. It draws a
 * disc, adds a crescent cut for night symbols, draws clouds unless the sky is clear, and adds four
 * strokes for rain or snow. Every size scales from the view height, and one Paint is reused
 * throughout.
 */
package ir.mivavia.silent

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

class WeatherScene(c: Context, private val symbol: String) : View(c) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The disc radius is 24% of the height, so 200px gives r=48. The shader is cleared so that
     * later shapes fill with plain colours.
     */
    override fun onDraw(canvas: Canvas) { val cx = width * .5f; val cy = height * .45f; val r = height * .24f; p.shader = RadialGradient(cx, cy, height.toFloat(), intArrayOf(0xFFE1F7FC.toInt(), Ui.sky), null, Shader.TileMode.CLAMP); canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), 24f, 24f, p); p.shader = null
        p.color = if (symbol.endsWith("night")) 0xFF8B8DD9.toInt() else 0xFFFFD57A.toInt(); canvas.drawCircle(cx - r * .7f, cy - r * .15f, r, p)
        // A circle in the backdrop's light colour covers part of the disc and leaves a crescent.
        if (symbol.endsWith("night")) { p.color = 0xFFE1F7FC.toInt(); canvas.drawCircle(cx - r * .35f, cy - r * .45f, r * .85f, p) }
        // Clouds appear for every symbol except clear sky, including fair and partly cloudy ones.
        if (!symbol.contains("clearsky")) { p.color = 0xFFFFFFFF.toInt(); canvas.drawCircle(cx, cy + r * .3f, r * .7f, p); canvas.drawCircle(cx + r * .75f, cy + r * .4f, r * .6f, p); canvas.drawRoundRect(cx - r * .65f, cy + r * .3f, cx + r * 1.4f, cy + r, 25f, 25f, p) }
        // Four lines spaced 0.45r apart, each slanting 0.1r to the left; snow symbols get these
        // strokes too.
        if ("rain" in symbol || "snow" in symbol) { p.color = Ui.accent; p.strokeWidth = 5f; p.strokeCap = Paint.Cap.ROUND; for (i in 0 until 4) canvas.drawLine(cx - r * .3f + i * r * .45f, cy + r * 1.2f, cx - r * .4f + i * r * .45f, cy + r * 1.5f, p) }
    }
}
