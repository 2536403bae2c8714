/*
 * Works out the active language for the app or for one widget from stored preferences, and
 * translates display strings, keyed by their Persian text, into that language. Each language's
 * table is built once from tab-separated assets plus an optional JSON override file and kept in
 * entries. Finished results go into a bounded cache. tr tries exact entries first, then
 * placeholder patterns whose captured parts it translates recursively, then splits multi-part text
 * and translates each piece. decorate walks a view tree and sets the font, text, hints and content
 * descriptions in place.
 */
package ir.mivavia.silent

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.io.FileNotFoundException
import java.util.Locale

/** One code path for Persian, English, Arabic (and graceful unknown names). */
object L {
    /**
     * fa holds real newlines in place of escaped ones; pattern is non-null only when fa contains
     * {n} placeholders.
     */
    private data class Entry(val fa: String, val value: String, val pattern: Regex?)
    private val entries = linkedMapOf<String, List<Entry>>()
    /**
     * Access order plus eviction once size passes 512 makes this a least-recently-used cache of at
     * most 512 translations.
     */
    private val cache = object : LinkedHashMap<String, String>(512, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 512
    }

    /**
     * A per-widget preference wins only when its value is listed in Presentation.languages.
     * Otherwise the global preference, defaulting to "fa", is returned after passing through
     * Presentation.language.
     */
    fun code(c: Context, widget: Int? = null): String {
        val p = Store(c).prefs
        val global = Presentation.language(p.getString("language", "fa"))
        val value = widget?.let { p.getString("widget.$it.language", null) }
        return if (value in Presentation.languages) value!! else global
    }

    fun rtl(c: Context) = code(c) in setOf("fa", "fa-AF", "ar", "ur", "ps", "ckb")
    fun direction(c: Context) = if (rtl(c)) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

    /**
     * The Persian, English and Arabic literals are used as given; any other language code
     * translates the Persian text through tr.
     */
    fun choose(c: Context, fa: String, en: String, ar: String, widget: Int? = null): String =
        when (code(c, widget)) {
            "en" -> en
            "ar" -> ar
            "fa" -> fa
            else -> tr(c, fa, code(c, widget))
        }

    fun num(c: Context, v: Any, widget: Int? = null): String = Presentation.digits(v, code(c, widget))

    /**
     * Font scale is the system scale times the app percentage over 100; for example, 1.2 × 90 /
     * 100 gives 1.08.
     */
    fun context(c: Context): Context {
        val tag = code(c)
        val locale = Locale.forLanguageTag(tag)
        val config = Configuration(c.resources.configuration)
        val systemScale = c.applicationContext.resources.configuration.fontScale
        config.fontScale = systemScale * DisplayScale.appPercent(c) / 100f
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return c.createConfigurationContext(config)
    }

    /**
     * A later row with the same Persian key overwrites an earlier one, and JSON overrides are
     * applied last. For languages other than en and ar, table rows map the Persian text to itself,
     * so only the JSON file supplies real values.
     */
    private fun load(c: Context, language: String): List<Entry> {
        entries[language]?.let { return it }
        val map = mutableMapOf<String, String>()
        listOf("ui-translations.tsv", "event-translations.tsv").forEach { asset ->
            // A missing optional table is skipped.
            val stream = try { c.assets.open(asset) } catch (_: FileNotFoundException) { return@forEach }
            stream.bufferedReader().useLines { lines -> lines.filterNot { it.isBlank() || it.startsWith("#") }.forEach { line ->
                val p = line.split('\t'); if (p.size < 3) return@forEach
                map[p[0]] = when (language) { "en" -> p[1]; "ar" -> p[2]; else -> p[0] }
            } }
        }
        val overrides = try {
            c.assets.open("i18n/$language.json").bufferedReader().use { JSONObject(it.readText()) }
        } catch (_: FileNotFoundException) { null }
        overrides?.let { json -> json.keys().forEach { map[it] = json.getString(it) } }
        return map.map { (fa, value) ->
            val safeFa = fa.replace("\\n", "\n")
            // "{0} days" splits into "" and " days", which are escaped and joined with a lazy
            // capture, giving an anchored regex that captures whatever stood in the placeholder.
            val pattern = Regex("\\{[0-9]+\\}").split(safeFa).joinToString("(.+?)") { Regex.escape(it) }
            Entry(safeFa, value.replace("\\n", "\n"), if (Regex("\\{[0-9]+\\}").containsMatchIn(safeFa)) Regex("^$pattern$", RegexOption.DOT_MATCHES_ALL) else null)
        }.also { entries[language] = it }
    }

    fun tr(c: Context, value: CharSequence?, language: String = code(c)): String {
        val text = value?.toString().orEmpty()
        // Azan track names are returned untranslated.
        if (AzanAudio.tracks.any { it.name == text }) return text
        // A fixed set of Arabic-script phrases is returned unchanged in every language.
        if (text in setOf(
                "\u0627\u0644\u0644\u064e\u0651\u0647\u064f\u0645\u064e\u0651 \u0635\u064e\u0644\u0650\u0651 \u0639\u064e\u0644\u064e\u0649\u0670 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064d \u0648\u064e\u0622\u0644\u0650 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064d",
                "\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e \u0627\u0644\u0644\u064e\u0651\u0647",
                "\u0627\u0644\u0652\u062d\u064e\u0645\u0652\u062f\u064f \u0644\u0650\u0644\u064e\u0651\u0647",
                "\u0627\u0644\u0644\u064e\u0651\u0647\u064f \u0623\u064e\u0643\u0652\u0628\u064e\u0631",
                "\u0627\u0644\u0644\u064e\u0651\u0647\u064f\u0645\u064e\u0651 \u0635\u064e\u0644\u0650\u0651 \u0639\u064e\u0644\u064e\u0649 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064d \u0648\u064e\u0622\u0644\u0650 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064d"
            )
        ) return text
        // Month names match by list position, so index 0 becomes month 1.
        CalendarMath.months.indexOf(text).takeIf { it >= 0 }?.let { return Presentation.monthName("solar", it + 1, language) }
        CalendarMath.lunarMonths.indexOf(text).takeIf { it >= 0 }?.let { return Presentation.monthName("lunar", it + 1, language) }
        // Persian requests only have their digits passed through Presentation.digits and never
        // touch the tables or the cache.
        if (language == "fa") return Presentation.digits(text, "fa")
        // The key includes the language, so the same text cached for two languages is kept apart.
        val key = "$language|$text"; cache[key]?.let { return it }
        val all = load(c, language)
        all.firstOrNull { it.pattern == null && it.fa == text }?.let {
            val result = Presentation.digits(it.value, language); cache[key] = result; return result
        }
        // Patterns are tried only when the text has at least one character in U+0600–U+06FF.
        if (text.any { it.code in 0x600..0x6ff }) for (entry in all) {
            val pattern = entry.pattern ?: continue
            val match = pattern.matchEntire(text) ?: continue
            var out = entry.value
            match.groupValues.drop(1).forEachIndexed { index, captured ->
                val replacement = if (captured == text) captured else tr(c, captured, language)
                out = out.replace("{$index}", replacement)
            }
            return Presentation.digits(out, language).also { cache[key] = it }
        }
        // Multi-part text is translated segment by segment.
        val segmentSeparator = when {
            // Separators are checked in this order, so a newline takes precedence over a bullet or
            // a semicolon.
            text.contains('\n') -> "\n"
            text.contains(" \u2022 ") -> " \u2022 "
            text.contains(" \u00b7 ") -> " \u00b7 "
            text.contains("\u061b ") -> "\u061b "
            else -> null
        }
        if (segmentSeparator != null) {
            // Each piece is translated on its own. An Arabic semicolon followed by a space is
            // rejoined as "; " only for English.
            return text.split(segmentSeparator)
                .joinToString(if (language == "en" && segmentSeparator == "\u061b ") "; " else segmentSeparator) {
                    tr(c, it, language)
                }.let { Presentation.digits(it, language) }.also { cache[key] = it }
        }
        // Text with no match is still cached, after digit conversion, so later lookups skip the
        // table scan.
        return Presentation.digits(text, language).also { cache[key] = it }
    }

    fun toast(c: Context, value: CharSequence, duration: Int = Toast.LENGTH_LONG) =
        Toast.makeText(c, tr(c, value), duration).show()

    /**
     * Fonts and text are localized first, then Readable.apply runs over the same tree.
     */
    fun decorate(root: View) {
        visit(root.context, root)
        Readable.apply(root)
    }

    // Widget roots and views tagged as native widget parts keep their own typography and text.
    private fun visit(c: Context, v: View) {
        // Returning here skips the whole subtree, not only this view.
        if (v.id == R.id.widget_root || v.id == R.id.custom_root) return
        if (v.tag?.toString()?.startsWith("widget-native-") == true) return
        if (v is TextView) {
            val face = FontBook.face(c)
            // The current bold weight is kept when the app font face is applied.
            val style = Typeface.create(face, if (v.typeface?.isBold == true) Typeface.BOLD else Typeface.NORMAL)
            if (v.tag != "font-preview" && v.tag != "scripture" && v.typeface != style) {
                v.typeface = style
            }
            // Editable fields and views tagged brand-name, user-content or scripture keep their
            // text; the hint is still localized.
            if (v !is EditText &&
                v.tag != "brand-name" &&
                v.tag != "user-content" &&
                v.tag != "scripture"
            ) {
                val current = v.text?.toString().orEmpty(); val localized = tr(c, current)
                if (current != localized) v.text = localized
            }
            v.hint?.let { hint ->
                val localized = tr(c, hint)
                if (localized != hint.toString()) {
                    v.hint = localized
                }
            }
        }
        v.contentDescription?.let { description ->
            val localized = tr(c, description)
            if (localized != description.toString()) {
                v.contentDescription = localized
            }
        }
        // Children are visited depth first in index order.
        if (v is ViewGroup) for (i in 0 until v.childCount) visit(c, v.getChildAt(i))
    }
}
