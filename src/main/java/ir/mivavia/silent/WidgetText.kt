/*
 * Draws text into an ARGB bitmap with a chosen font, shrinking the size until it fits the
 * requested box. bind always sets the plain text, colour and description on the TextView. When a
 * companion "_font" view exists and a custom font, a scale or alwaysBitmap calls for it, bind
 * hides the TextView and shows that bitmap instead.
 */
package ir.mivavia.silent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews

object WidgetText {
    fun bitmap(
        c: Context,
        text: String,
        font: String,
        widthDp: Int,
        heightDp: Int,
        color: Int,
        maxSp: Float,
        minSp: Float = 8f,
        lines: Int = 1,
        ltr: Boolean = false,
    ): Bitmap {
        // A fixed factor of 2 converts dp to bitmap pixels. For example, widthDp 100 becomes 200
        // px, with width clamped to 20..540 dp and height to 12..180 dp.
        val density = 2f
        val w = (widthDp.coerceIn(20, 540) * density).toInt()
        val h = (heightDp.coerceIn(12, 180) * density).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            typeface = FontBook.face(c, font)
            isSubpixelText = true
        }
        var size = maxSp
        // Text is laid out 8 px narrower than the bitmap, to match the 4 px left offset when
        // drawing. Text without the ltr flag defaults to right-to-left unless its first strong
        // character says otherwise.
        fun layoutFor(ltr: Boolean, limit: Int = lines): StaticLayout {
            p.textSize = size * density
        return StaticLayout.Builder.obtain(text, 0, text.length, p, w - 8)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setTextDirection(if (ltr) TextDirectionHeuristics.LTR else TextDirectionHeuristics.FIRSTSTRONG_RTL)
            .setIncludePad(false).setMaxLines(limit).setEllipsize(TextUtils.TruncateAt.END)
            .setLineSpacing(0f, 1f).build()
        }
        var l = layoutFor(ltr)
        // The size shrinks by 0.5 sp while the layout is taller than the bitmap minus 4 px or any
        // line is ellipsized, stopping at minSp.
        while (
            (l.height > h - 4 || (0 until l.lineCount).any { l.getEllipsisCount(it) > 0 }) &&
            size > minSp
        ) {
            size -= 0.5f
            l = layoutFor(ltr)
        }
        // Lines whose bottom still fits are counted, at least 1. If some overflow, the layout is
        // rebuilt at the current size, truncated to that count with an ending ellipsis. It then
        // shrinks further, down to 6 sp, until its height fits.
        val fitting = (0 until l.lineCount).count { l.getLineBottom(it) <= h - 4 }.coerceAtLeast(1)
        if (fitting < l.lineCount) l = StaticLayout.Builder.obtain(text, 0, text.length, p, w - 8).setAlignment(Layout.Alignment.ALIGN_CENTER).setTextDirection(if (ltr) TextDirectionHeuristics.LTR else TextDirectionHeuristics.FIRSTSTRONG_RTL).setIncludePad(false).setMaxLines(fitting).setEllipsize(TextUtils.TruncateAt.END).setLineSpacing(0f, 1f).build()
        while (l.height > h - 4 && size > 6f) { size -= 0.5f; l = layoutFor(ltr, fitting) }
        canvas.save()
        // Centres the layout vertically, pinned to the top when it is taller than the bitmap.
        canvas.translate(4f, ((h - l.height) / 2f).coerceAtLeast(0f))
        l.draw(canvas)
        canvas.restore()
        return bmp
    }
    fun bind(
        c: Context,
        v: RemoteViews,
        id: Int,
        text: String,
        font: String,
        widthDp: Int,
        heightDp: Int,
        color: Int,
        baseSp: Float,
        minSp: Float = 8f,
        maxLines: Int = 1,
        ltr: Boolean = false,
        alwaysBitmap: Boolean = false,
        scale: Float = 1f,
    ) {
        val fontId = c.resources.getIdentifier(c.resources.getResourceEntryName(id) + "_font", "id", c.packageName)
        v.setTextViewText(id, text); v.setTextColor(id, color)
        v.setContentDescription(id, text)
        // Without a companion font view, only the plain TextView is updated, and font, scale and
        // alwaysBitmap are ignored.
        if (fontId == 0) return
        val useBitmap = alwaysBitmap || font != "system" || scale != 1f
        v.setViewVisibility(id, if (useBitmap) View.GONE else View.VISIBLE)
        v.setViewVisibility(fontId, if (useBitmap) View.VISIBLE else View.GONE)
        if (useBitmap) {
            // The bitmap's starting size is baseSp times scale, so scale changes the rendered size
            // even with the system font.
            v.setImageViewBitmap(fontId, bitmap(c, text, font, widthDp, heightDp, color, baseSp * scale, minSp, maxLines, ltr))
            v.setContentDescription(fontId, text)
        }
    }
}
