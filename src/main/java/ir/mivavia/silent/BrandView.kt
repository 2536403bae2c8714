/*
 * Draws a brand bitmap as two cropped pieces, with the wordmark on the left and the emblem on the
 * right. One shared scale factor makes the emblem fill the height, or makes both pieces fit the
 * width if that is smaller. The pair is centred horizontally with a dp gap between the pieces.
 */
package ir.mivavia.silent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import kotlin.math.min

class BrandView(c: Context) : View(c) {
    private val logo: Bitmap
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    init {
        // Decodes at half width and height; the crop rectangles below are fractions of the decoded
        // size, so they adapt to it.
        val opt = BitmapFactory.Options().apply { inSampleSize = 2 }
        logo = BitmapFactory.decodeResource(resources, R.drawable.asa_brand, opt)
        contentDescription = "تقویم آسا"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredHeight = Ui.dp(context, 66)
        val desiredWidth = Ui.dp(context, 166)
        // Prefers 166 by 66 dp, but resolveSize yields to EXACTLY specs and caps at AT_MOST
        // limits.
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        // Source regions of the logo bitmap: the emblem on one side, the wordmark on the other
        val mark = Rect((logo.width * .075f).toInt(), (logo.height * .075f).toInt(), (logo.width * .416f).toInt(), (logo.height * .890f).toInt())
        val words = Rect((logo.width * .416f).toInt(), (logo.height * .460f).toInt(), (logo.width * .950f).toInt(), (logo.height * .890f).toInt())
        val gap = Ui.dp(context, 7).toFloat()
        // For example, height 100, width 400, gap 20, emblem 100×200 and wordmark 150×120 give
        // min(0.5, 1.52) = 0.5.
        val scale = min(height.toFloat() / mark.height(), (width - gap) / (mark.width() + words.width()))
        val wm = mark.width() * scale
        val hm = mark.height() * scale
        val ww = words.width() * scale
        val hw = words.height() * scale
        val totalW = wm + ww + gap
        var x = (width - totalW) / 2f
        canvas.drawBitmap(logo, words, RectF(x, (height - hw) / 2f, x + ww, (height + hw) / 2f), paint)
        x += ww + gap
        canvas.drawBitmap(logo, mark, RectF(x, (height - hm) / 2f, x + wm, (height + hm) / 2f), paint)
    }
}
