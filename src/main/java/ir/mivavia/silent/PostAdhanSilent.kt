/*
 * Starts a timed silent mode once an adhan ends, and builds the settings card for each prayer.
 * start reads the enable flag and minutes that addUi writes under per-prayer keys. It ignores a
 * token it has already seen, and keeps an active session that already covers the requested length.
 * Otherwise it passes a Preset to SilentEngine and saves and shows any error text.
 */
package ir.mivavia.silent

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.widget.EditText
import android.widget.LinearLayout

object PostAdhanSilent {
    fun start(c: Context, prayer: Int, token: String) {
        val s = Store(c); val p = s.prefs
        // Each adhan token starts the silent mode at most once
        if (prayer !in AzanPlan.prayers ||
            !p.getBoolean("azan.$prayer.silent.enabled", false) ||
            p.getString("azan.silent.last", null) == token) return
        // The token is saved with a blocking commit before silencing, and check throws if the
        // write fails. A repeated token then returns early, even when this start is skipped or
        // fails.
        check(p.edit().putString("azan.silent.last", token).commit())
        // Stored values are clamped, so 0 becomes 1 and 2000 becomes 1440.
        val min = p.getInt("azan.$prayer.silent.minutes", 30).coerceIn(1, 1440)
        val active = s.session()
        // For example, 30 minutes needs 1,800,000 ms. A session with at least that much left is
        // kept rather than replaced.
        if (active != null && s.remaining(active) >= min * 60_000L) return
        val error = SilentEngine(c).start(Preset(
            "post-adhan-$prayer", "سایلنت پس از ${AzanPlan.names.getValue(prayer)}", min, false, false))
        if (error != null) { p.edit().putString("azan.error", error).apply(); L.toast(c, error) }
    }

    fun addUi(parent: LinearLayout, prayer: Int) {
        val c = parent.context
        val p = Store(c).prefs
        val box = Ui.card(c, Ui.mint)
        val enabled = Ui.toggle(c, "سایلنت خودکار پس از پایان اذان",
            p.getBoolean("azan.$prayer.silent.enabled", false))
        enabled.tag = "post-silent-$prayer"
        Ui.add(box, enabled, bottom = 0)
        val minutes = EditText(c)
        Ui.input(minutes)
        minutes.tag = "post-silent-minutes-$prayer"; minutes.inputType = InputType.TYPE_CLASS_NUMBER
        // Accepts ASCII digits plus the Arabic-Indic and Extended Arabic-Indic digit ranges.
        minutes.keyListener = DigitsKeyListener.getInstance("0123456789\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669")
        minutes.setSingleLine()
        minutes.setText(L.num(c, p.getInt("azan.$prayer.silent.minutes", 30)))
        minutes.isEnabled = enabled.isChecked
        Ui.add(box, Ui.text(c, "مدت سایلنت به دقیقه • ۱ تا ۱۴۴۰", 14f, Ui.ink))
        Ui.add(box, minutes)
        enabled.setOnCheckedChangeListener { _, on ->
            p.edit().putBoolean("azan.$prayer.silent.enabled", on).apply(); minutes.isEnabled = on
        }
        minutes.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, d: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, d: Int) {
                val m = Core.minutes(s.toString())
                // Only text that Core.minutes parses to at most 1440 is saved. Any other text
                // keeps the old stored value and shows an error, and start's clamp enforces the
                // lower bound.
                if (m != null && m <= 1440) {
                    minutes.error = null
                    p.edit().putInt("azan.$prayer.silent.minutes", m).apply()
                } else minutes.error = L.tr(c, "عدد بین ۱ و ۱۴۴۰ وارد کنید")
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        Ui.add(box, Ui.text(c, "پس از پایان کامل اذان فعال می‌شود؛ پخش کامل اذان باید روشن باشد. پیش‌شنوی یا قطع دستی، سایلنت را شروع نمی‌کند. پایان زمان، حالت پیشین گوشی بازمی‌گردد. دسترسی مزاحم نشوید و هشدار دقیق لازم است.", 13f, Ui.muted))
        Ui.add(parent, box)
    }
}
