/*
 * Builds the app's page pieces as plain views: each function returns a new, unattached view that
 * the caller adds to its own layout. Most pieces start from row(), a horizontal line with centred
 * children, and put their text in a column given zero width and weight 1, so the text takes
 * whatever width the icons leave. Colour is picked by a tone index into the paired colors and
 * pastels lists, so both lists must stay the same length. Taps go straight to the lambdas the
 * caller supplies, and nothing here keeps state between calls.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

/** The page parts of the current design: headers, rows, menus, tabs and their colours. */
object DesignV5 {
    // Strong colours and their pale fills, matched by index; [1] is green, [3] warns.
    val colors = listOf(0xFF6046DB.toInt(), 0xFF1E9E6E.toInt(), 0xFF2F7FD0.toInt(), 0xFFD8613A.toInt())
    /**
     * In menu(), each pale fill sits behind the strong colour with the same index, both as the row
     * surface and as the icon's backing.
     */
    val pastels = listOf(0xFFECE8FF.toInt(), 0xFFDDF4EA.toInt(), 0xFFDFEDFB.toInt(), 0xFFFDE6DC.toInt())

    /** The page title with a back icon; back finishes the activity unless given. */
    fun header(c: Context, title: String, back: (() -> Unit)? = null): View = row(c).apply {
        // The chevron follows layout direction, pointing right in RTL so it faces the start edge.
        addView(iconButton(c, if (L.rtl(c)) "chevron_right" else "chevron_left", "بازگشت") {
            // A given back is invoked instead of finishing; without one, c must be an Activity or
            // the cast throws on tap.
            back?.invoke() ?: (c as Activity).finish()
        })
        // Zero width with weight 1 makes the title fill the space after the icon; -2 is
        // WRAP_CONTENT for the height.
        addView(Ui.text(c, title, 20f, Ui.ink, true).apply { setPadding(Ui.dp(c, 10), 0, Ui.dp(c, 10), 0) },
            LinearLayout.LayoutParams(0, -2, 1f))
    }

    fun row(c: Context): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun iconButton(c: Context, icon: String, description: String, onClick: () -> Unit): View =
        Ui.icon(c, icon, Ui.accent).apply {
            contentDescription = description
            background = Ui.shape(Ui.tone(Ui.lavender), Ui.dp(c, 12))
            Ui.dp(c, 9).let { setPadding(it, it, it, it) }
            // The 42dp minimum keeps a tappable square around the padded icon.
            minimumWidth = Ui.dp(c, 42); minimumHeight = Ui.dp(c, 42)
            isClickable = true; isFocusable = true
            setOnClickListener { onClick() }
        }

    /** A banner with a large icon, a title and a subtitle. */
    fun hero(c: Context, title: String, subtitle: String, icon: String): View = Ui.card(c, Ui.lavender).apply {
        val line = row(c)
        line.addView(Ui.icon(c, icon, Ui.accent).apply {
            background = Ui.shape(Ui.tone(Color.WHITE), Ui.dp(c, 16))
            Ui.dp(c, 10).let { setPadding(it, it, it, it) }
        }, LinearLayout.LayoutParams(Ui.dp(c, 56), Ui.dp(c, 56)))
        val words = Ui.column(c).apply { setPadding(Ui.dp(c, 12), 0, Ui.dp(c, 12), 0) }
        words.addView(Ui.text(c, title, 18f, Ui.ink, true))
        words.addView(Ui.text(c, subtitle, 13f, Ui.muted))
        line.addView(words, LinearLayout.LayoutParams(0, -2, 1f))
        addView(line)
    }

    /** A search field that hands each change of its text to [onChange]. */
    fun search(c: Context, hint: String, onChange: (String) -> Unit): View = EditText(c).apply {
        this.hint = L.tr(c, hint)
        isSingleLine = true
        Ui.input(this)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs after every edit, programmatic setText included; a null Editable is passed on
            // as an empty string.
            override fun afterTextChanged(s: Editable?) = onChange(s?.toString().orEmpty())
        })
    }

    /** A section heading with a tappable action label. */
    fun section(c: Context, title: String, action: String, onAction: () -> Unit): View = row(c).apply {
        addView(Ui.text(c, title, 16f, Ui.ink, true), LinearLayout.LayoutParams(0, -2, 1f))
        addView(Ui.text(c, action, 13f, Ui.accent, true).apply {
            Ui.dp(c, 8).let { setPadding(it, it, it, it) }
            isClickable = true; isFocusable = true
            setOnClickListener { onAction() }
        })
    }

    /** A tappable row: icon on the [tone] colour, title and muted subtitle. */
    fun menu(c: Context, title: String, subtitle: String, icon: String, tone: Int, onClick: () -> Unit): View =
        row(c).apply {
            // tone must be a valid index into both lists (0 to 3); any other value throws while
            // the row is being built.
            background = SoftSurface(c, pastels[tone], 16)
            Ui.dp(c, 12).let { setPadding(it, it, it, it) }
            minimumHeight = Ui.dp(c, 60)
            isClickable = true; isFocusable = true
            contentDescription = L.tr(c, title)
            addView(Ui.icon(c, icon, colors[tone]).apply {
                background = Ui.shape(Ui.tone(pastels[tone]), Ui.dp(c, 12))
                Ui.dp(c, 8).let { setPadding(it, it, it, it) }
            }, LinearLayout.LayoutParams(Ui.dp(c, 40), Ui.dp(c, 40)))
            val words = Ui.column(c).apply { setPadding(Ui.dp(c, 12), 0, Ui.dp(c, 12), 0) }
            words.addView(Ui.text(c, title, 15f, Ui.ink, true))
            // An empty subtitle adds no line, leaving the title on its own.
            if (subtitle.isNotEmpty()) words.addView(Ui.text(c, subtitle, 12f, Ui.muted))
            addView(words, LinearLayout.LayoutParams(0, -2, 1f))
            setOnClickListener { onClick() }
        }

    /** A segmented control; the selected label is filled with the accent. */
    fun tabs(c: Context, labels: List<String>, selected: Int, onSelect: (Int) -> Unit): View = row(c).apply {
        background = SoftSurface(c, Ui.sky, 16)
        Ui.dp(c, 4).let { setPadding(it, it, it, it) }
        labels.forEachIndexed { i, label ->
            val on = i == selected
            addView(Ui.text(c, label, 13f, if (on) Color.WHITE else Ui.ink, on).apply {
                gravity = Gravity.CENTER; maxLines = 1
                isClickable = true; isFocusable = true; isSelected = on
                // The fill runs from top-left to bottom-right, starting at a lightened accent and
                // ending at the accent itself.
                if (on) background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    intArrayOf(Ui.blend(Ui.accent, Color.WHITE, .16f), Ui.accent)).apply { cornerRadius = Ui.dp(c, 12).toFloat() }
                setOnClickListener { onSelect(i) }
            }, LinearLayout.LayoutParams(0, Ui.dp(c, 40), 1f))
        }
    }

    /** What a list shows when it has nothing. */
    fun empty(c: Context, title: String, subtitle: String, icon: String = "search"): View = Ui.column(c, 20).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        addView(Ui.icon(c, icon, Ui.muted), LinearLayout.LayoutParams(Ui.dp(c, 44), Ui.dp(c, 44)))
        addView(Ui.text(c, title, 15f, Ui.ink, true).apply { gravity = Gravity.CENTER })
        addView(Ui.text(c, subtitle, 13f, Ui.muted).apply { gravity = Gravity.CENTER })
    }

    /** A bar filled to [fraction] (0..1) with [color]. */
    fun progress(c: Context, fraction: Float, color: Int): View = View(c).apply {
        val radius = Ui.dp(c, 4)
        // Layer one is the full-width pale track; layer two is the solid bar, clipped horizontally
        // from the start side.
        background = LayerDrawable(arrayOf(Ui.shape(Ui.tone(Ui.blend(color, Color.WHITE, .8f)), radius),
            ClipDrawable(Ui.shape(color, radius), Gravity.START, ClipDrawable.HORIZONTAL).apply {
                // ClipDrawable levels run from 0 to 10000, so 0.35 gives 3500 and shows 35% of the
                // bar; values outside 0..1 are clamped first, so 1.4 fills it.
                level = (fraction.coerceIn(0f, 1f) * 10000).toInt()
            }))
    }
}
