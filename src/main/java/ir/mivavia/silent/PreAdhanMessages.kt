/*
 * Manages the reminder texts shown before the call to prayer. Bundled JSON asset texts are the
 * defaults, and a user list saved in preferences replaces them while it still validates. Every
 * input path goes through validate: the asset, saved JSON, save arguments and imported text files.
 * export writes a header-led text file that parse reads back. choose walks a shuffled order of
 * indices stored under CYCLE, and save and reset clear that state.
 */
package ir.mivavia.silent

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object PreAdhanMessages {
    const val MAX_COUNT = 1000
    const val MAX_BYTES = 1 shl 20
    const val CUSTOM = "azan.reminder.messages"
    const val CYCLE = "azan.reminder.messageCycle"
    const val HEADER = "# ASA-REMINDER-TEXTS 1"
    private var cache: List<String>? = null
    /**
     * The validated asset list is kept for the life of the process. cache is set only if
     * validation succeeds.
     */
    fun defaults(c: Context) = cache ?: c.assets.open("pre_adhan_messages.json").bufferedReader()
        .use { validate(JSONArray(it.readText())) }.also { cache = it }
    fun validate(a: JSONArray): List<String> {
        require(a.length() in 1..MAX_COUNT) { "فایل باید بین ۱ تا ۱٬۰۰۰ متن داشته باشد." }
        // Each item is normalised before it is checked, so "a\r\nb  " becomes "a\nb". The 6000
        // limit counts UTF-16 chars.
        return (0 until a.length()).map { i ->
            val t = (a.get(i) as? String ?: throw IllegalArgumentException("هر مورد باید یک متن باشد."))
                .replace("\r\n", "\n").replace('\r', '\n').trim()
            require(t.isNotBlank() && t.length <= 6000) { "هر متن باید بین ۱ تا ۶٬۰۰۰ نویسه داشته باشد." }
            // No control characters other than newline and tab, and no line that is only the separator.
            require(t.all { it >= ' ' || it == '\n' || it == '\t' } &&
                t.lines().none { it.trim() == "---" }) { "داخل متن از خط جداکنندهٔ سه خط تیره استفاده نکنید." }
            t
        }.distinct().also {
            // The byte limit (1 shl 20 = 1048576) applies to the deduplicated list encoded as
            // JSON, including quotes and escapes.
            require(JSONArray(it).toString().toByteArray(Charsets.UTF_8).size <= MAX_BYTES) {
                "مجموع متن‌ها بیش از ۱ مگابایت است."
            }
        }
    }
    /**
     * A saved list that no longer validates is ignored in favour of the defaults, but it stays in
     * preferences.
     */
    fun all(c: Context) = Store(c).prefs.getString(CUSTOM, null)
        ?.let { runCatching { validate(JSONArray(it)) }.getOrNull() } ?: defaults(c)
    @Synchronized fun save(c: Context, texts: List<String>, append: Boolean): Int {
        val added = validate(JSONArray(texts))
        // The merge is validated again because appending can exceed MAX_COUNT or MAX_BYTES.
        // Existing texts keep their order.
        val next = validate(JSONArray((if (append) all(c) + added else added).distinct()))
        check(Store(c).prefs.edit().putString(CUSTOM, JSONArray(next).toString())
            .remove(CYCLE).commit()) { "متن‌ها ذخیره نشدند." }
        return next.size
    }
    @Synchronized fun reset(c: Context) {
        check(Store(c).prefs.edit().remove(CUSTOM).remove(CYCLE).commit())
    }
    fun export(c: Context) = buildString {
        appendLine(HEADER); appendLine("# هر متن را بنویسید؛ بین دو متن یک خط با سه خط تیره بگذارید.")
        appendLine("# این دو خط راهنما را نگه دارید و فایل را با پسوند txt و کدگذاری UTF-8 ذخیره کنید.")
        appendLine(); append(all(c).joinToString("\n\n---\n\n")); appendLine()
    }.toByteArray(Charsets.UTF_8).also { require(it.size <= MAX_BYTES) { "حجم خروجی بیش از ۱ مگابایت است." } }
    fun read(input: InputStream) = ByteArrayOutputStream().use { out ->
        val b = ByteArray(8192); while (true) {
            val n = input.read(b); if (n < 0) break
            // The size is checked before each write, so oversized input fails without being fully
            // read.
            require(out.size() + n <= MAX_BYTES) { "فایل بیش از ۱ مگابایت است." }; out.write(b, 0, n)
        }; out.toByteArray()
    }
    fun parse(bytes: ByteArray): List<String> {
        require(bytes.size <= MAX_BYTES) { "فایل بیش از ۱ مگابایت است." }
        // Decoding with REPORT makes malformed bytes throw instead of being silently replaced. The
        // result only serves as a check.
        check(runCatching { Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString() }
            .getOrNull() != null) { "فایل باید با کدگذاری UTF-8 ذخیره شود." }
        val text = bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF")
            .replace("\r\n", "\n").replace('\r', '\n').lines()
        require(text.firstOrNull() == HEADER) { "قالب فایل شناخته نشد؛ ابتدا «خروجی متن‌ها و قالب» را بگیرید و همان فایل را ویرایش کنید." }
        // Skip the header, the guide comment lines and any blank lines before the first text.
        val body = text.drop(1).dropWhile { it.startsWith("#") }.dropWhile(String::isBlank).joinToString("\n").trim()
        // The regex matches a line holding only "---" plus spaces or tabs. validate forbids such
        // lines inside texts, so exported files parse back cleanly.
        return validate(JSONArray(body.split(Regex("(?m)^[ \\t]*---[ \\t]*$"))))
    }
    // Picks texts from a shuffled bag of indices, so each is shown once before any repeats.
    @Synchronized fun choose(c: Context, prayer: Int): String {
        val p = Store(c).prefs; if (!p.getBoolean("azan.$prayer.reminder.text", true)) return ""
        val texts = all(c)
        // Any change to the texts or their order changes this digest and discards the saved
        // remaining indices.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(JSONArray(texts).toString()
            .toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        val state = runCatching { JSONObject(p.getString(CYCLE, "{}")!!) }.getOrNull() ?: JSONObject()
        val remaining = runCatching { state.getJSONArray("remaining")
            .let { a -> (0 until a.length()).map(a::getInt) } }.getOrNull().orEmpty()
        val valid = state.optString("catalogue") == fingerprint && remaining.distinct().size == remaining.size &&
            remaining.all { it in texts.indices }
        // Example: with remaining [2], text 2 is returned and remaining becomes empty, so the next
        // call reshuffles.
        val bag = (if (valid && remaining.isNotEmpty()) remaining else texts.indices.shuffled()).toMutableList()
        // Avoid showing the same text twice in a row across a reshuffle.
        if ((!valid || remaining.isEmpty()) && bag.size > 1 && texts[bag.first()] == state.optString("last")) {
            bag[0] = bag[1].also { bag[1] = bag[0] }
        }
        val i = bag.removeAt(0)
        check(p.edit().putString(CYCLE, JSONObject().put("catalogue", fingerprint)
            .put("remaining", JSONArray(bag)).put("last", texts[i]).toString()).commit())
        return texts[i]
    }
}
