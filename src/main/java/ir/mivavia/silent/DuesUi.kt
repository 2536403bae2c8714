/*
 * Builds a reminder's giving-message card into a caller-supplied column, and a dialog with that
 * message's Arabic text, reference and source. message fetches the GivingMessage once, and its
 * button closure passes that same object to source.
 */
package ir.mivavia.silent

import android.content.Context
import android.text.util.Linkify
import android.widget.LinearLayout
import android.widget.ScrollView

/** Giving-message card for a reminder, with a dialog showing the hadith's Arabic text and source. */
object DuesUi {

    fun message(box: LinearLayout, r: Reminder) {
        val c = box.context
        val m = Dues.message(c, r)
        Ui.add(box, Ui.text(c, "برداشت ساده از حدیث", 13f, Ui.accent, true))
        Ui.add(box, Ui.text(c, "", 19f).apply { tag = "user-content"; text = m.text })
        Ui.add(box, Ui.button(c, "متن حدیث و منبع", Ui.sky) { source(c, m) })
        Ui.add(box, Ui.text(c, "این پیام بازنویسیِ معنای حدیث است. توصیه‌های عمومی نیکوکاری جایگزین شرایط و مصرف شرعی خمس و زکات نیستند.", 12f, Ui.muted))
    }

    fun source(c: Context, m: GivingMessage) {
        val box = Ui.column(c, 16)
        Ui.add(box, Ui.text(c, "", 22f).apply { tag = "scripture"; text = m.arabic }, bottom = 0)
        Ui.add(box, Ui.text(c, m.reference, 13f, Ui.muted))
        Ui.add(box, Ui.text(c, "منبع نقل: میزان‌الحکمه؛ متن عربی و ارجاع به کتاب اصلی. این فهرست به معنای داوری دربارهٔ سند حدیث نیست.", 12f, Ui.muted))
        // Linkify.WEB_URLS turns web addresses in the source text into tappable links.
        Ui.add(box, Ui.text(c, m.source, 11f, Ui.accent).apply { autoLinkMask = Linkify.WEB_URLS })
        // The column goes inside a ScrollView, which holds a single child, so long Arabic text can
        // scroll inside the dialog.
        GlassDialog(c).setTitle("متن و منبع").setView(ScrollView(c).apply { addView(box) })
            .setPositiveButton("بستن", null).show()
    }
}
