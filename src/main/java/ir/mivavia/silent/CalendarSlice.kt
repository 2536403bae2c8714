package ir.mivavia.silent

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

/**
 * One horizontal band [sliceTop, sliceBottom) of a rendered widget, for the editor's preview: the
 * widget's background, the row drawn from its laid-out [source], and the divider below it; the
 * corners are rounded only on the first and last band.
 */
class CalendarSlice(
    c: Context,
    private val source: View,
    private val backdrop: Drawable,
    backdropAlpha: Int,
    private val fullWidth: Int,
    fullHeight: Int,
    sliceTop: Int,
    sliceBottom: Int,
    private val rowLeft: Int,
    private val rowTop: Int,
    private val rowWidth: Int,
    rowHeight: Int,
    private val first: Boolean,
    private val last: Boolean,
    private val divider: Drawable?,
    private val dividerTop: Int,
    private val dividerHeight: Int,
) : View(c) {
    val sliceHeight: Int = sliceBottom - sliceTop
    private val radius = Ui.dp(c, 20).toFloat()

    init {
        backdrop.setBounds(0, -sliceTop, fullWidth, fullHeight - sliceTop)
        backdrop.alpha = backdropAlpha
        divider?.setBounds(rowLeft, dividerTop, rowLeft + rowWidth, dividerTop + dividerHeight)
        minimumHeight = rowHeight.coerceAtMost(sliceHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(resolveSize(fullWidth, widthMeasureSpec), resolveSize(sliceHeight, heightMeasureSpec))

    override fun onDraw(canvas: Canvas) {
        val top = if (first) radius else 0f
        val bottom = if (last) radius else 0f
        canvas.save()
        canvas.clipPath(Path().apply {
            addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), floatArrayOf(top, top, top, top, bottom, bottom, bottom, bottom), Path.Direction.CW)
        })
        backdrop.draw(canvas)
        canvas.save()
        canvas.translate(rowLeft.toFloat(), rowTop.toFloat())
        source.draw(canvas)
        canvas.restore()
        divider?.draw(canvas)
        canvas.restore()
    }
}
