/*
 * Keeps the catalogue of dhikr entries and their counters in shared preferences, and builds the
 * counting screen. Built-in entries are fixed in code and use their list position as id. Custom
 * entries are stored as a JSON array, and the selected id decides which per-id counter `count` and
 * `change` read and write. `show` builds the search row, list card, quick buttons and footer, and
 * links them through shared `Ref` holders so the adapter, listeners and search action all see one
 * list and one refresh callback. `showRefresh` then redraws the medallion, goal, text and counter
 * from stored state, and `fill` must be set before the watcher or the last line of `show` runs it.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Holds no mutable state of its own; the methods that need data read it through a new Store on
 * each call, so nothing is cached between calls.
 */
object DhikrCatalog {
    /**
     * Each pair is title to text, and mapIndexed gives the entry at position i the id "i". The
     * order of this list therefore fixes the ids behind saved counters such as "dhikr.0" and the
     * indices the quick buttons use. Inserting or reordering entries would move stored totals to
     * other entries.
     */
    private val defaults = listOf(
        "\u062a\u0633\u0628\u06cc\u062d" to "\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e \u0627\u0644\u0644\u064e\u0651\u0647\u0650",
        "\u062d\u0645\u062f" to "\u0627\u0644\u0652\u062d\u064e\u0645\u0652\u062f\u064f \u0644\u0650\u0644\u064e\u0651\u0647\u0650",
        "\u062a\u06a9\u0628\u06cc\u0631" to "\u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0623\u064e\u0643\u0652\u0628\u064e\u0631\u064f",
        "\u0635\u0644\u0648\u0627\u062a" to "\u0627\u0644\u0644\u064e\u0651\u0647\u064f\u0645\u064e\u0651 \u0635\u064e\u0644\u0650\u0651 \u0639\u064e\u0644\u064e\u0649 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064d \u0648\u064e\u0622\u0644\u0650 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064d",
        "\u062a\u0647\u0644\u06cc\u0644" to "\u0644\u064e\u0627 \u0625\u0650\u0644\u0670\u0647\u064e \u0625\u0650\u0644\u064e\u0651\u0627 \u0627\u0644\u0644\u064e\u0651\u0647\u064f",
        "\u0627\u0633\u062a\u063a\u0641\u0627\u0631" to "\u0623\u064e\u0633\u0652\u062a\u064e\u063a\u0652\u0641\u0650\u0631\u064f \u0627\u0644\u0644\u064e\u0651\u0647\u064e \u0631\u064e\u0628\u0650\u0651\u064a \u0648\u064e\u0623\u064e\u062a\u064f\u0648\u0628\u064f \u0625\u0650\u0644\u064e\u064a\u0652\u0647\u0650",
        "\u062d\u0648\u0644 \u0648 \u0642\u0648\u062a" to "\u0644\u064e\u0627 \u062d\u064e\u0648\u0652\u0644\u064e \u0648\u064e\u0644\u064e\u0627 \u0642\u064f\u0648\u064e\u0651\u0629\u064e \u0625\u0650\u0644\u064e\u0651\u0627 \u0628\u0650\u0627\u0644\u0644\u064e\u0651\u0647\u0650",
        "\u06cc\u0627\u062f \u062e\u062f\u0627" to "\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e \u0627\u0644\u0644\u064e\u0651\u0647\u0650 \u0648\u064e\u0628\u0650\u062d\u064e\u0645\u0652\u062f\u0650\u0647\u0650",
        "\u062a\u0633\u0628\u06cc\u062d \u0639\u0638\u06cc\u0645" to "\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e \u0627\u0644\u0644\u064e\u0651\u0647\u0650 \u0627\u0644\u0652\u0639\u064e\u0638\u0650\u064a\u0645\u0650",
        "\u0628\u0633\u0645 \u0627\u0644\u0644\u0647" to "\u0628\u0650\u0633\u0652\u0645\u0650 \u0627\u0644\u0644\u064e\u0651\u0647\u0650 \u0627\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u0670\u0646\u0650 \u0627\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650",
        "\u0634\u0646\u0628\u0647" to "\u064a\u064e\u0627 \u0631\u064e\u0628\u064e\u0651 \u0627\u0644\u0652\u0639\u064e\u0627\u0644\u064e\u0645\u0650\u064a\u0646\u064e",
        "\u06cc\u06a9\u0634\u0646\u0628\u0647" to "\u064a\u064e\u0627 \u0630\u064e\u0627 \u0627\u0644\u0652\u062c\u064e\u0644\u064e\u0627\u0644\u0650 \u0648\u064e\u0627\u0644\u0652\u0625\u0650\u0643\u0652\u0631\u064e\u0627\u0645\u0650",
        "\u062f\u0648\u0634\u0646\u0628\u0647" to "\u064a\u064e\u0627 \u0642\u064e\u0627\u0636\u0650\u064a\u064e \u0627\u0644\u0652\u062d\u064e\u0627\u062c\u064e\u0627\u062a\u0650",
        "\u0633\u0647\u200c\u0634\u0646\u0628\u0647" to "\u064a\u064e\u0627 \u0623\u064e\u0631\u0652\u062d\u064e\u0645\u064e \u0627\u0644\u0631\u064e\u0651\u0627\u062d\u0650\u0645\u0650\u064a\u0646\u064e",
        "\u0686\u0647\u0627\u0631\u0634\u0646\u0628\u0647" to "\u064a\u064e\u0627 \u062d\u064e\u064a\u064f\u0651 \u064a\u064e\u0627 \u0642\u064e\u064a\u064f\u0651\u0648\u0645\u064f",
        "\u067e\u0646\u062c\u0634\u0646\u0628\u0647" to "\u0644\u064e\u0627 \u0625\u0650\u0644\u0670\u0647\u064e \u0625\u0650\u0644\u064e\u0651\u0627 \u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0627\u0644\u0652\u0645\u064e\u0644\u0650\u0643\u064f \u0627\u0644\u0652\u062d\u064e\u0642\u064f\u0651 \u0627\u0644\u0652\u0645\u064f\u0628\u0650\u064a\u0646\u064f",
        "\u0631\u062d\u0645\u0627\u0646" to "\u064a\u064e\u0627 \u0631\u064e\u062d\u0652\u0645\u0670\u0646\u064f",
        "\u0631\u062d\u06cc\u0645" to "\u064a\u064e\u0627 \u0631\u064e\u062d\u0650\u064a\u0645\u064f", "\u063a\u0641\u0648\u0631" to "\u064a\u064e\u0627 \u063a\u064e\u0641\u064f\u0648\u0631\u064f", "\u06a9\u0631\u06cc\u0645" to "\u064a\u064e\u0627 \u0643\u064e\u0631\u0650\u064a\u0645\u064f", "\u0644\u0637\u06cc\u0641" to "\u064a\u064e\u0627 \u0644\u064e\u0637\u0650\u064a\u0641\u064f",
        "\u0648\u062f\u0648\u062f" to "\u064a\u064e\u0627 \u0648\u064e\u062f\u064f\u0648\u062f\u064f", "\u0631\u0632\u0627\u0642" to "\u064a\u064e\u0627 \u0631\u064e\u0632\u064e\u0651\u0627\u0642\u064f", "\u0641\u062a\u0627\u062d" to "\u064a\u064e\u0627 \u0641\u064e\u062a\u064e\u0651\u0627\u062d\u064f", "\u0633\u0644\u0627\u0645" to "\u064a\u064e\u0627 \u0633\u064e\u0644\u064e\u0627\u0645\u064f",
        "\u0642\u062f\u0648\u0633" to "\u064a\u064e\u0627 \u0642\u064f\u062f\u064f\u0651\u0648\u0633\u064f", "\u0634\u06a9\u0648\u0631" to "\u064a\u064e\u0627 \u0634\u064e\u0643\u064f\u0648\u0631\u064f", "\u062d\u0644\u06cc\u0645" to "\u064a\u064e\u0627 \u062d\u064e\u0644\u0650\u064a\u0645\u064f", "\u062d\u0641\u06cc\u0638" to "\u064a\u064e\u0627 \u062d\u064e\u0641\u0650\u064a\u0638\u064f",
        "\u062a\u0648\u0627\u0628" to "\u064a\u064e\u0627 \u062a\u064e\u0648\u064e\u0651\u0627\u0628\u064f", "\u062f\u0639\u0627\u06cc \u06cc\u0648\u0646\u0633" to "\u0644\u064e\u0627 \u0625\u0650\u0644\u0670\u0647\u064e \u0625\u0650\u0644\u064e\u0651\u0627 \u0623\u064e\u0646\u0652\u062a\u064e \u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e\u0643\u064e \u0625\u0650\u0646\u0650\u0651\u064a \u0643\u064f\u0646\u0652\u062a\u064f \u0645\u0650\u0646\u064e \u0627\u0644\u0638\u064e\u0651\u0627\u0644\u0650\u0645\u0650\u064a\u0646\u064e",
        "\u062a\u0648\u06a9\u0644" to "\u062d\u064e\u0633\u0652\u0628\u064f\u0646\u064e\u0627 \u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0648\u064e\u0646\u0650\u0639\u0652\u0645\u064e \u0627\u0644\u0652\u0648\u064e\u0643\u0650\u064a\u0644\u064f", "\u0633\u067e\u0627\u0633 \u067e\u0631\u0648\u0631\u062f\u06af\u0627\u0631" to "\u0627\u0644\u0652\u062d\u064e\u0645\u0652\u062f\u064f \u0644\u0650\u0644\u064e\u0651\u0647\u0650 \u0631\u064e\u0628\u0650\u0651 \u0627\u0644\u0652\u0639\u064e\u0627\u0644\u064e\u0645\u0650\u064a\u0646\u064e",
        "\u0628\u062e\u0634\u0634" to "\u0631\u064e\u0628\u0650\u0651 \u0627\u063a\u0652\u0641\u0650\u0631\u0652 \u0648\u064e\u0627\u0631\u0652\u062d\u064e\u0645\u0652 \u0648\u064e\u0623\u064e\u0646\u0652\u062a\u064e \u062e\u064e\u064a\u0652\u0631\u064f \u0627\u0644\u0631\u064e\u0651\u0627\u062d\u0650\u0645\u0650\u064a\u0646\u064e", "\u062f\u0627\u0646\u0634" to "\u0631\u064e\u0628\u0650\u0651 \u0632\u0650\u062f\u0652\u0646\u0650\u064a \u0639\u0650\u0644\u0652\u0645\u064b\u0627",
        "\u06cc\u0627\u0631\u06cc" to "\u0646\u0650\u0639\u0652\u0645\u064e \u0627\u0644\u0652\u0645\u064e\u0648\u0652\u0644\u064e\u0649\u0670 \u0648\u064e\u0646\u0650\u0639\u0652\u0645\u064e \u0627\u0644\u0646\u064e\u0651\u0635\u0650\u064a\u0631\u064f"
    ).mapIndexed { i, p -> DhikrEntry(i.toString(), p.first, p.second) }
    /**
     * Returns the same fixed list on every call; the built-ins have ids "0" upward in list order.
     */
    fun getDefaults() = defaults
    /**
     * Builds a comparison key. NFD splits letters from their combining marks, the \p{M} pass drops
     * those marks, and the listed Arabic-script letter variants are each folded to one form.
     * Zero-width non-joiners and all whitespace are removed, and Locale.ROOT keeps lowercasing
     * independent of the device locale. For example, "Ab  c" becomes "abc".
     */
    fun normalized(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").replace('ي', 'ی').replace('ى', 'ی').replace('ك', 'ک').replace("\u200C", "")
        .replace(Regex("\\s+"), "").lowercase(Locale.ROOT)
    /**
     * Built-ins always come first, then custom entries in stored order; a missing key reads as
     * "[]", which yields only the defaults.
     */
    fun entries(c: Context): List<DhikrEntry> {
        // Any failure while parsing, such as bad JSON or a missing id, title or text, discards the
        // whole custom list, not just the bad object.
        val custom = runCatching {
            // Custom entries are built with the fourth argument set to true, which the built-ins
            // leave at its default.
            val a = JSONArray(Store(c).prefs.getString("dhikr.custom", "[]"))
            List(a.length()) { a.getJSONObject(it).let { o -> DhikrEntry(o.getString("id"), o.getString("title"), o.getString("text"), true) } }
        }.getOrDefault(emptyList()); return defaults + custom
    }
    /**
     * The id comes from "dhikr.selected". When that key is absent, the integer "dhikr.kind"
     * (default 0) is used as text, so a fresh install selects "0", the first built-in. If the
     * stored id matches no entry, for example a custom entry that was removed, the first built-in
     * is returned.
     */
    fun selected(c: Context): DhikrEntry { val p = Store(c).prefs; val key = p.getString("dhikr.selected", p.getInt("dhikr.kind", 0).toString()); return entries(c).firstOrNull { it.id == key } ?: defaults.first() }
    /**
     * Each entry keeps its own total under "dhikr.<id>", which starts at 0.
     */
    fun count(c: Context): Long = Store(c).prefs.getLong("dhikr.${selected(c).id}", 0)
    /**
     * Applies delta to the selected entry's total, stores it and returns the new total.
     */
    fun change(c: Context, delta: Long): Long {
        val key = "dhikr.${selected(c).id}"
        val p = Store(c).prefs
        // The total is clamped to 0..999,999, so 999,998 + 5 stores 999,999 and 3 − 10 stores 0.
        val value = (p.getLong(key, 0) + delta).coerceIn(0, 999_999)
        // commit writes synchronously, so a count read straight after this sees the new value.
        p.edit().putLong(key, value).commit()
        // DhikrGoals receives the raw delta, not the clamped difference, and signal runs only when
        // its change returns true.
        if (DhikrGoals.change(c, selected(c).id, delta)) DhikrGoals.signal(c)
        return value
    }
    /**
     * Replaces the whole custom list, keeping only the id, title and text of each entry; check
     * throws IllegalStateException if the commit reports failure.
     */
    fun write(c: Context, custom: List<DhikrEntry>) { val a = JSONArray(); custom.forEach { a.put(JSONObject().put("id", it.id).put("title", it.title).put("text", it.text)) }; check(Store(c).prefs.edit().putString("dhikr.custom", a.toString()).commit()) }
    /**
     * Adds to body, in this order: the search row, the hidden list card, the quick buttons and the
     * footer.
     */
    fun show(a: Activity, body: LinearLayout) {
        val p = Store(a).prefs
        val clickAudio = ShortAudio(a)
        // A single-line field; every edit reruns fill through the watcher registered near the end
        // of this method.
        val search = EditText(a).apply { hint = L.tr(a, "جست\u200cوجوی ذکر"); tag = "dhikr-search"; setSingleLine(); Ui.input(this) }
        val searchRow = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = L.direction(a); gravity = Gravity.CENTER_VERTICAL }
        searchRow.addView(search, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        Ui.add(body, searchRow, gap = 0)
        // Shows the selected entry's text in at most two lines, ending in an ellipsis; showRefresh
        // sets the text.
        val current = Ui.text(a, "", 25f, Ui.ink, true).apply { tag = "scripture"; gravity = Gravity.CENTER; maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1.0f); setPadding(Ui.dp(a, 8), Ui.dp(a, 5), Ui.dp(a, 8), Ui.dp(a, 5)) }
        current.setOnClickListener { OrientationWatcher.adjustFont(a, 2f) }
        val medallion = DhikrMedallion(a)
        // The lambda passed here does nothing, because taps are handled by the listener set below.
        // The medallion background is the drawable whose fraction showRefresh sets.
        val counter = Ui.button(a, "", Ui.sky) {}.apply {
            tag = "dhikr-count"; background = medallion; minimumHeight = Ui.dp(a, 270); minHeight = Ui.dp(a, 270); setPadding(Ui.dp(a, 44), Ui.dp(a, 8), Ui.dp(a, 44), Ui.dp(a, 8)); setTextColor(Ui.ink); setLineSpacing(0f, 1f)
        }
        val goal = Ui.button(a, "", Ui.mint) {}.apply { tag = "dhikr-goal" }
        // Shared holder for the displayed entries. Passing the holder rather than a list lets the
        // adapter see whatever list is later stored in element; it starts empty.
        val shown = Ref.ObjectRef<List<DhikrEntry>>().apply { element = emptyList() }
        // Filled with SearchAction once the list card exists; rows and the add dialog run it.
        val fill = Ref.ObjectRef<() -> Unit>()
        val adapter = DhikrEntryAdapter(shown, a, p, search, fill, medallion, goal, current, counter)
        // This refresh callback is handed to every action and listener. Because it sits in a
        // holder, one object can be given a different callback later without rewiring them.
        val refreshList = Ref.ObjectRef<() -> Unit>().apply { element = NotifyAdapterAction(adapter) }
        // A tap counts, gives the click feedback that the feedback dialog and Backup keep, redraws
        // and updates the widgets.
        counter.setOnClickListener(DhikrClickListener(a, refreshList, p, clickAudio, medallion, goal, current, counter))

        // ── Click sound and vibration settings ────────────────────────────────
        val feedback = Ui.button(a, "صدای ثبت و لرزش", Ui.sky, FeedbackAction(a, p)).apply {
            text = "⚙"
            contentDescription = L.tr(a, "صدای ثبت و لرزش")
        }
        searchRow.addView(feedback, LinearLayout.LayoutParams(
            Ui.dp(a, 44), Ui.dp(a, 48)))

        // The scrollbar stays visible and is drawn inside the padding, so it shows that the list
        // scrolls within its fixed-height card.
        val list = ListView(a).apply {
            tag = "dhikr-list"; divider = null; isVerticalScrollBarEnabled = true
            isScrollbarFadingEnabled = false
            scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
            setPadding(Ui.dp(a, 5), 0, Ui.dp(a,5), 0)
        }
        val frame = Ui.card(a, Ui.sky).apply { tag = "dhikr-list-frame"; setPadding(Ui.dp(a, 6), Ui.dp(a, 5), Ui.dp(a, 6), Ui.dp(a, 5)); background = Ui.gradient(a, Ui.bg, Ui.sky, 18, Ui.accent) }
        Ui.add(frame, Ui.text(a,
            "فهرست ذکرها • برای ادامه بالا و پایین بکشید ↕", 12f, Ui.muted), gap = 0)
        val listHost = FrameLayout(a)
        listHost.addView(list, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        frame.addView(listHost, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 180)))
        // The list host is fixed at 180dp. The card is added to body but starts hidden, and
        // SearchAction receives the frame.
        Ui.add(body, frame, gap = 4); frame.visibility = View.GONE

        // Quick access buttons
        val quick = DesignV5.row(a)
        // Quick buttons for the built-ins at positions 0, 1 and 3, labelled with their titles.
        // They pass the index, which equals the id under the mapIndexed rule above.
        listOf(0, 1, 3).forEach { index: Int ->
            quick.addView(
                Ui.button(a, defaults[index].title, Ui.lavender, SelectDhikrAction(p, index, refreshList, a, medallion, goal, current, counter)), LinearLayout.LayoutParams(0, Ui.dp(a, 44), 1f).apply {
                    // These margins are raw pixels, not converted with Ui.dp like the other sizes
                    // here.
                    setMargins(3, 0, 3, 0)
                })
        }
        Ui.add(body, quick, gap = 8)

        // Footer: current text, actions, counter, then goal.
        val footer = Ui.column(a).apply { tag = "dhikr-footer" }
        Ui.add(footer, current, gap = 0)
        val actions = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; layoutDirection = L.direction(a)
            isBaselineAligned = false
        }
        val minus = Ui.button(a, "یک عدد کمتر", Ui.sky, DecrementDhikrAction(a, refreshList, medallion, goal, current, counter)).apply { tag = "dhikr-minus" }
        actions.addView(minus, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            .apply { marginEnd = Ui.dp(a, 3) })
        // Asks first, then zeroes both the total and today's goal progress, which the counter shows
        // while a goal is set.
        val reset = Ui.button(a, "شروع دوباره", Ui.rose, ResetDhikrAction(a, p, refreshList, medallion, goal, current, counter)).apply { tag = "dhikr-reset" }
        actions.addView(reset, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            .apply { marginStart = Ui.dp(a, 3) })
        goal.setOnClickListener(GoalClickListener(a, refreshList, medallion, goal, current, counter))
        Ui.add(footer, actions, gap = 4)
        Ui.add(footer, counter, 280, 6)
        Ui.add(footer, goal, gap = 3)
        Ui.add(body, footer, gap = 8)

        list.adapter = adapter

        // "no dhikr found" label — shown when filter returns nothing
        val emptyLabel = Ui.text(a, "ذکری پیدا نشد", 14f, Ui.muted).apply {
            gravity = Gravity.CENTER
        }
        // Add label inside listHost (FrameLayout) so it overlaps the list
        listHost.addView(emptyLabel, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        // ListView hides itself and shows emptyLabel whenever the adapter reports no items.
        list.emptyView = emptyLabel

        // Set only now, after the frame, list and adapter exist. The rows and the add dialog hold
        // fill, and before this line its element is still unset.
        fill.element = SearchAction(search, frame, shown, a, adapter)

        val add = Ui.button(a, "＋", Ui.mint, AddEntryDialogAction(a, p, search, fill, medallion, goal, current, counter)).apply { contentDescription = L.tr(a, "＋ ذکر دلخواه"); minWidth = 0; minimumWidth = 0 }
        searchRow.addView(add, LinearLayout.LayoutParams(Ui.dp(a, 52), Ui.dp(a, 54)).apply { marginStart = Ui.dp(a, 6) })

        // Only the after-change callback does work, rerunning the search through fill on every
        // edit.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { fill.element() }
        })
        // Draws the current state, then runs fill once so the list reflects the empty query before
        // any typing.
        showRefresh(a, medallion, goal, current, counter); fill.element()
    }

/**
 * Redraws the four views from preferences. When the selected entry has a daily target above zero,
 * the counter, medallion and goal button show today's progress. Otherwise the counter shows the
 * total from count and the medallion fraction is 0.
 */
internal fun showRefresh(a: Activity,
        medallion: DhikrMedallion,
        goal: Button,
        current: TextView,
        counter: Button) {
        val id = selected(a).id
        val target = DhikrGoals.target(a, id)
        // The fraction is progress over target, so 33 done of 100 gives 0.33; invalidateSelf then
        // asks the drawable to redraw with it.
        medallion.fraction = if (target > 0) DhikrGoals.progress(a, id).toFloat() / target else 0f
        medallion.invalidateSelf()
        // With a target, the label shows progress and target as numbers formatted by L.num;
        // without one, it shows the set-goal prompt.
        goal.text = if (target > 0) "${L.tr(a, "هدف امروز")} • ${L.num(a, DhikrGoals.progress(a, id))} / ${L.num(a, target)}" else L.tr(a, "تنظیم هدف روزانه\u0654 این ذکر")
        current.text = selected(a).text
        // The same value feeds both the visible text and the content description below.
        val value = L.num(a, if (target > 0) DhikrGoals.progress(a, id) else count(a))
        // The text is two lines, number then label. With value "12", the 58dp span covers 0..2,
        // index 2 is the newline, and the 12dp span runs from 3 to the end. The +1 keeps the
        // newline out of both spans.
        counter.text = SpannableString("$value\n${L.tr(a, "ثبت ذکر")}").apply {
            // Passing true makes AbsoluteSizeSpan read 58 and 12 as dp rather than pixels.
            setSpan(AbsoluteSizeSpan(58, true), 0, value.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(AbsoluteSizeSpan(12, true), value.length + 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Gives accessibility services the label and the same number that is drawn on the counter.
        counter.contentDescription = "${L.tr(a, "ثبت ذکر")} • ${L.tr(a, "شمارش")} $value"
    }
}
