/*
 * Builds a collapsible card inside a parent column, with a header button that shows or hides the
 * body. The open flag is stored in preferences per drawer key, so it survives rebuilds. The caller
 * fills the body through the build callback and gets the body back.
 */
package ir.mivavia.silent

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

// A titled card whose body is only shown while the user has it open. The open
// state is remembered per key.
object Drawers {
    fun add(
        parent: LinearLayout,
        title: String,
        key: String,
        open: Boolean = false,
        build: (body: LinearLayout) -> Unit
    ): LinearLayout {
        val c = parent.context
        val p = Store(c).prefs
        val card = Ui.card(c, Ui.sky)
        val body = Ui.column(c)
        var opened = p.getBoolean("drawer.$key", open)
        val head = Ui.button(c, "", Ui.sky) {}
        fun refresh() {
            head.text = L.tr(c, title) + if (opened) "  ▴" else "  ▾"
            head.contentDescription = L.tr(c, title)
            body.visibility = if (opened) View.VISIBLE else View.GONE
        }
        head.setOnClickListener {
            opened = !opened
            p.edit().putBoolean("drawer.$key", opened).apply()
            refresh()
        }
        Ui.add(card, head)
        Ui.add(card, body)
        build(body)
        // refresh runs after build so the filled body gets its first visibility and arrow label;
        // the open default applies only until a toggle is saved.
        refresh()
        Ui.add(parent, card)
        return body
    }
}
