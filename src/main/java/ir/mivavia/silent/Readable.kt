/*
 * Walks a view tree and recolors text so its contrast ratio reaches 4.5 against every surface it
 * may sit on. Each view hands its children a list of possible background colors, built by
 * compositing its own background over its parent's list. Text is checked against the worst of
 * them.
 */
package ir.mivavia.silent

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

object Readable {
    /* sRGB channel (0..255) to linear light. */
    private fun linear(v: Int): Double {
        val s = v / 255.0
        // An input of 255 gives s = 1 and (1.055 / 1.055)^2.4 = 1, and an input of 0 gives 0.
        return if (s <= 0.04045) s / 12.92 else Math.pow((s + 0.055) / 1.055, 2.4)
    }

    /**
     * The weights sum to 1, so white has luminance 1 and black has luminance 0.
     */
    private fun luminance(c: Int): Double =
        0.2126 * linear(Color.red(c)) +
            0.7152 * linear(Color.green(c)) +
            0.0722 * linear(Color.blue(c))

    /**
     * The result is the same in either argument order and ranges from 1 to 21. For white against
     * black it is (1 + 0.05) / (0 + 0.05) = 21.
     */
    fun ratio(a: Int, b: Int): Double {
        val x = luminance(a)
        val y = luminance(b)
        return (max(x, y) + 0.05) / (min(x, y) + 0.05)
    }

    /** Alpha-blends a over b. */
    fun over(a: Int, b: Int): Int = Ui.blend(b, a, Color.alpha(a) / 255f)

    /**
     * Taking the minimum means a color passes only if it is readable on every listed surface.
     */
    private fun inkScore(surfaces: IntArray, c: Int): Double = surfaces.minOf { ratio(c, it) }

    /**
     * Moves in steps of 1/20 toward white or black until a contrast of 4.5 (WCAG AA)
     * is reached against the worst of the surfaces.
     */
    fun ink(original: Int, surfaces: IntArray): Int {
        if (inkScore(surfaces, original) >= 4.5) return original
        // The extreme that does better against the worst surface is chosen, and a tie goes to
        // black.
        val target = if (inkScore(surfaces, Color.WHITE) > inkScore(surfaces, Color.BLACK)) {
            Color.WHITE
        } else {
            Color.BLACK
        }
        for (step in 1..20) {
            val candidate = Ui.blend(original, target, step / 20f)
            if (inkScore(surfaces, candidate) >= 4.5) return candidate
        }
        // If none of the twenty blends reaches 4.5, the bare extreme is returned even if it also
        // falls short.
        return target
    }

    private fun applyVisit(v: View, inherited: IntArray) {
        // Widget roots and natively styled widget views are left untouched.
        if (v.id == R.id.widget_root || v.id == R.id.custom_root) return
        val tag = v.tag?.toString()
        if (tag != null && tag.startsWith("widget-native-")) return

        // An unrecognised or absent background keeps the parent's surface list unchanged.
        val bg = when (val d = v.background) {
            is SoftSurface -> d.surfaceColors
            is ColorDrawable -> inherited.map { surface -> over(d.color, surface) }.toIntArray()
            is GradientDrawable -> {
                /* getColors() is only available from API 29; otherwise the
                   single fill color is used. */
                val source = if (Build.VERSION.SDK_INT >= 29) d.colors else null
                val colors = source ?: d.color?.let { intArrayOf(it.defaultColor) }
                if (colors == null) {
                    inherited
                } else {
                    // Every gradient color is composited over every inherited surface, so two
                    // gradient colors over three surfaces give six surfaces to check.
                    colors.flatMap { c -> inherited.map { surface -> over(c, surface) } }.toIntArray()
                }
            }
            else -> inherited
        }

        // Button text is never changed, and a color is only set when ink actually returns a
        // different one.
        if (v is TextView && v !is Button) {
            val color = ink(v.currentTextColor, bg)
            if (color != v.currentTextColor) {
                v.setTextColor(color)
            }
            if (v is EditText) {
                val hint = ink(v.currentHintTextColor, bg)
                if (hint != v.currentHintTextColor) {
                    v.setHintTextColor(hint)
                }
            }
        }

        // NumberPicker.setTextColor exists from API 29.
        if (v is NumberPicker && Build.VERSION.SDK_INT >= 29) {
            // This starts from Ui.ink rather than the picker's current color and sets the result
            // on every visit.
            v.setTextColor(ink(Ui.ink, bg))
        }

        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                // Children inherit this view's surface list as their possible backgrounds.
                applyVisit(v.getChildAt(i), bg)
            }
        }
    }

    fun apply(root: View) = applyVisit(root, intArrayOf(Ui.bg))
}
