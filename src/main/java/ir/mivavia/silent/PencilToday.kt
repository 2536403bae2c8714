/*
 * Draws an open, loop-shaped stroke in the given color, scaled to the current bounds, with a white
 * halo beneath it and a fainter arc over it. One Paint is reused for all three draw calls, so each
 * pass sets its own color, alpha and width in turn. setAlpha scales every pass, and setColorFilter
 * applies to all of them.
 */
package ir.mivavia.silent

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

internal class PencilToday(
    private val color: Int,
) : Drawable() {
    private var alphaLevel = 255

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        val bounds = getBounds()
        val centerX = bounds.exactCenterX()
        val centerY = bounds.exactCenterY()
        // Scaled from the shorter side, so a 100x60 bounds gives radius 60 * 0.39 = 23.4.
        val radius = minOf(bounds.width(), bounds.height()) * 0.39f

        paint.color = color
        // Ten percent of the radius, never below 2px; radius 23.4 gives 2.34.
        paint.strokeWidth = (radius * 0.10f).coerceAtLeast(2f)
        paint.alpha = alphaLevel

        // Three cubic segments run from upper right, around the left and bottom, and end short of
        // the start, so the loop stays open.
        val body = Path().apply {
            moveTo(centerX + radius * 0.82f, centerY - radius * 0.54f)
            cubicTo(
                centerX + radius * 0.30f,
                centerY - radius * 1.10f,
                centerX - radius * 0.72f,
                centerY - radius * 1.02f,
                centerX - radius * 0.96f,
                centerY - radius * 0.18f,
            )
            cubicTo(
                centerX - radius * 1.16f,
                centerY + radius * 0.55f,
                centerX - radius * 0.23f,
                centerY + radius * 1.13f,
                centerX + radius * 0.55f,
                centerY + radius * 0.77f,
            )
            cubicTo(
                centerX + radius * 1.12f,
                centerY + radius * 0.46f,
                centerX + radius * 1.03f,
                centerY - radius * 0.35f,
                centerX + radius * 0.56f,
                centerY - radius * 0.83f,
            )
        }

        // The halo is drawn first and 2.2 times wider, so the colored stroke sits on top of it;
        // alphaLevel 128 gives 235 * 128 / 255 = 117 in integer math.
        val outerWidth = paint.strokeWidth
        paint.color = Color.WHITE
        paint.alpha = 235 * alphaLevel / 255
        paint.strokeWidth = outerWidth * 2.2f
        canvas.drawPath(body, paint)

        paint.color = color
        paint.alpha = alphaLevel
        paint.strokeWidth = outerWidth
        canvas.drawPath(body, paint)

        paint.alpha = 155 * alphaLevel / 255
        paint.strokeWidth = paint.strokeWidth * 0.65f
        // The arc starts at 208 degrees and sweeps 304, leaving a 56 degree gap; passing false
        // skips lines to the center.
        canvas.drawArc(
            RectF(
                centerX - radius * 0.94f,
                centerY - radius * 1.03f,
                centerX + radius * 1.02f,
                centerY + radius * 0.95f,
            ),
            208f,
            304f,
            false,
            paint,
        )
    }

    override fun setAlpha(alpha: Int) {
        // Stored rather than set on the paint, because draw rewrites the paint's alpha for each
        // pass.
        alphaLevel = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
