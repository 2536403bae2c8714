/*
 * Builds the bottom navigation bar that is placed under each activity's content, and starts the
 * activity for a tapped destination. wrap stacks the content, an AzanControls strip and a row of
 * destination items into one column. The items follow the order saved under "nav.order", or
 * defaults when nothing is saved. settings edits that same saved order and recreates the activity
 * so that wrap rebuilds the bar.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/** First-level destinations shown in the bottom navigation bar. */
object Navigation {
    /**
     * Order used when "nav.order" holds no saved value; "times" is left out but is still handled
     * if a saved order contains it.
     */
    val defaults = listOf("home", "widgets", "qibla", "settings")

    /**
     * Any key not matched here, including "settings", gets the settings label.
     */
    fun label(key: String) = when (key) {
        "home" -> "خانه"
        "qibla" -> "قبله"
        "times" -> "زمان\u200cها"
        "widgets" -> "ویجت\u200cها"
        else -> "تنظیمات"
    }

    fun open(c: Context, key: String) {
        // "home" and "qibla" have their own activities. All other keys open MainActivity on a
        // page: "times" gives 1, "widgets" gives 2, and anything else gives 3. CLEAR_TOP with
        // SINGLE_TOP brings an existing instance forward instead of stacking a new one.
        val intent = when (key) {
            "home" -> Intent(c, CalendarActivity::class.java)
            "qibla" -> Intent(c, QiblaActivity::class.java)
            else -> Intent(c, MainActivity::class.java)
                .putExtra("page", when (key) { "widgets" -> 2; "times" -> 1; else -> 3 })
        }.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        c.startActivity(intent)
    }

    fun wrap(a: Activity, content: View): View {
        // Fullscreen alert surfaces and onboarding get no bottom bar.
        if (a is PreAdhanAlertActivity || a is LeitnerReviewActivity || a is AzanAlertActivity
            || a is ReminderAlertActivity || a is CountdownAlertActivity
            || a is WelcomeActivity) return content
        val root = Ui.column(a)
        // A height of 0 with weight 1 lets the content take all the height left after the controls
        // and the bar.
        root.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(AzanControls(a), LinearLayout.LayoutParams(-1, -2).apply {
            setMargins(Ui.dp(a, 12), 0, Ui.dp(a, 12), Ui.dp(a, 4))
        })
        val bar = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = L.direction(a)
            gravity = Gravity.CENTER
            setPadding(Ui.dp(a, 5), Ui.dp(a, 5), Ui.dp(a, 5), Ui.dp(a, 5))
            background = SoftSurface(a, 0xfff7fafc.toInt(), 26)
        }
        // The current destination is worked out from the activity's class. For MainActivity it
        // comes from the "page" extra: 2 selects "widgets" and any other value selects "settings".
        val saved = BlockOrder.read(a, "nav.order", defaults)
        saved.forEach { key ->
            val current = when (a) {
                is MainActivity -> if (a.intent.getIntExtra("page", 0) == 2) "widgets" else "settings"
                is QiblaActivity, is ZiyaratActivity, is AzanSettingsActivity -> "qibla"
                is CombinedEditorActivity, is CalendarAdvancedActivity, is CustomWidgetActivity -> "widgets"
                is HomeLayoutActivity, is AppearanceActivity, is BackupActivity,
                is ReminderSettingsActivity, is PlaceSearchActivity -> "settings"
                else -> "home"
            }
            val active = key == current
            val item = Ui.column(a).apply {
                gravity = Gravity.CENTER
                background = if (active) GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    intArrayOf(Ui.blend(Ui.accent, 0xffffffff.toInt(), .16f), Ui.accent))
                    .apply { cornerRadius = Ui.dp(a, 14).toFloat() } else null
                contentDescription = L.tr(a, label(key))
                isFocusable = true; isSelected = active
                setOnClickListener { open(a, key) }
            }
            // The "times" key uses the "timer" icon, and every other key uses its own name as the
            // icon name.
            item.addView(Ui.icon(a, if (key == "times") "timer" else key,
                if (active) 0xffffffff.toInt() else Ui.muted), LinearLayout.LayoutParams(Ui.dp(a, 23), Ui.dp(a, 23)))
            item.addView(Ui.text(a, label(key), 10f, if (active) 0xffffffff.toInt() else Ui.muted).apply {
                gravity = Gravity.CENTER; maxLines = 1
            }, LinearLayout.LayoutParams(-1, Ui.dp(a, 23)))
            // Width 0 with weight 1 gives every item an equal share. With four items, each gets a
            // quarter of the bar.
            bar.addView(item, LinearLayout.LayoutParams(0, Ui.dp(a, 54), 1f))
        }
        root.addView(bar, LinearLayout.LayoutParams(-1, -2).apply {
            setMargins(Ui.dp(a, 12), Ui.dp(a, 5), Ui.dp(a, 12), Ui.dp(a, 6))
        })
        return root
    }

    fun settings(a: Activity) {
        // The new order is stored as a comma-joined string under the key that wrap reads. commit
        // writes it synchronously before recreate runs.
        BlockOrder.edit(a, BlockOrder.read(a, "nav.order", defaults), ::label) {
            // Navigation row is built once during wrap(), so the activity is
            // recreated to show the new order.
            Store(a).prefs.edit().putString("nav.order", it.joinToString(",")).commit()
            a.recreate()
        }
    }
}
