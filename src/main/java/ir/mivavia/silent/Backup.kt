/*
 * Packs the app's recognized preferences and the audio files its study cards point to into one
 * JSON backup protected by a SHA-256 digest, and checks and restores such backups. export copies
 * every preference that type() recognizes, tags it with a type code, embeds the audio as Base64,
 * and wraps the payload string with its hex digest. read loads a stream into memory, staying under
 * LIMIT. parse checks the wrapper, the digest, nesting depth, each setting and many embedded JSON
 * values, and returns a Prepared. restore takes that Prepared, saves the current state to a file,
 * writes any missing audio, replaces the recognized preferences in one commit, then reschedules
 * the features that depend on them and lists any step that failed in its returned message.
 */
package ir.mivavia.silent

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Backup {
    /**
     * 40 MiB, or 41,943,040 bytes; it caps both the exported output and the bytes that read and
     * parse accept.
     */
    const val LIMIT = 40 * 1024 * 1024

    /**
     * Keys whose values are strings. Several of them hold JSON text that parse checks in depth
     * before a restore.
     */
    private val strings = setOf(
        "leitner.data", "azan.reminder.messages", "presets", "reminders",
        "notes.items", "dues.history", "finance.records",
        "finance.draft.خمس", "finance.draft.زکات",
        "language", "app.lang", "app.theme",
        "font", "home.tiles", "nav.order",
        "calendar.blockOrder", "calendar.city", "calendar.zone",
        "custom.template", "calendar.design.template", "news.feeds",
        "news.available", "sunrise.sound", "reader.favorites",
        "reader.category", "reader.translation", "dhikr.custom",
        "dhikr.selected", "dhikr.kind",
        "reminder.sound.default", "statusDate.kind", "travel.reference", "travel.reference.key"
    )
    private val ints = setOf(
        "sunrise.lead", "azan.lead", "theme", "app.textPercent",
        "widget.textPercent", "home.count", "calendar.hijriAdjust",
        "news.interval", "reader.font", "reader.size", "reader.theme",
        "snooze.minutes", "upcoming.days"
    )
    private val bools = setOf(
        "sunrise.enabled", "home.leitner.migrated", "news.sources370", "azan.voice",
        "azan.enabled", "azan.blink", "azan.chime", "azan.countdown",
        "azan.gentle", "azan.salawat", "azan.screen", "azan.volumeStop", "calendar.shia", "gps.auto",
        "guide.welcome.done", "home.dues.migrated", "home.reader.migrated",
        "home.salams.migrated", "news.auto", "online.news",
        "online.weather", "reader.showTranslation", "dhikr.clickSound",
        "dhikr.clickVibration", "reminder.lockScreen",
        "statusDate.enabled", "statusDate.circle", "statusDate.words"
    )

    /**
     * Maps a key to its type code: "s" string, "i" int, "b" boolean, "set" string set, "f" float,
     * "l" long. A null result means the key is neither exported nor restored, and restore does not
     * remove it. The fixed sets are checked before the patterns, and the order matters:
     * "dhikr.selected" matches the dhikr pattern, which would make it "l", but it is caught first
     * as "s".
     */
    fun type(key: String): String? = when {
        key in strings -> "s"
        key in ints -> "i"
        key in bools -> "b"
        key in setOf("home.hidden", "upcoming.kinds") -> "set"
        key in setOf("calendar.lat", "calendar.lon") -> "f"
        key.matches(Regex("dues\\.[a-zA-Z0-9-]{1,100}")) -> "s"
        key.matches(Regex("reminder\\.[a-zA-Z0-9-]{1,100}\\.(sound|icon)")) -> "s"
        key.matches(Regex("azan\\.prayer\\.[0-7]")) -> "b"
        key.matches(Regex("azan\\.[0-7]\\.(voice|chime|screen|reminder.text|silent.enabled)")) -> "b"
        key.matches(Regex("azan\\.[0-7]\\.silent.minutes")) -> "i"
        key.matches(Regex("azan\\.[0-7]\\.(track|prelude|reminders|reminder\\.[0-9]{1,5}\\.sound)")) || key == "azan.track" -> "s"
        key.matches(Regex("reader\\.[a-zA-Z0-9_-]+\\.(position|offset|bookmark|bookmark.offset)")) -> "i"
        // Example: "dhikr.goal.x" gives "i", while "dhikr.day.x" and "dhikr.x" give "l".
        key.matches(Regex("dhikr\\.(goal\\.|alert\\.|daily\\.|day\\.)?[a-zA-Z0-9_-]+")) -> if (key.startsWith("dhikr.goal.")) "i" else "l"
        key.matches(Regex("widget\\.-1\\.(theme|opacity|prayerBlock|silentBlock|textPercent|slot\\.[0-7]\\.minutes)")) -> "i"
        key.matches(Regex("widget\\.-1\\.(show\\.[a-z]+|prayerVisible\\.[0-7]|slot\\.[0-7]\\.hoursFormat)")) -> "b"
        key.matches(Regex("widget\\.-1\\.(upper|controls|slots|font|language|slot\\.[0-7]\\.(preset|icon))")) -> "s"
        key.matches(Regex("countdown\\.template\\.(count|theme)")) -> "i"
        key.matches(Regex("countdown\\.template\\.slot\\.[0-7]")) -> "s"
        else -> null
    }
    /**
     * Produces a lowercase hex SHA-256 of the UTF-8 bytes, 64 characters long. export and parse
     * both use it, so the two digests can be compared as plain strings.
     */
    private fun hash(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    fun export(c: Context): ByteArray {
        val items = JSONArray()
        // Copied into a mutable map so the calendar template can be added without writing to the
        // stored preferences.
        val settings = Store(c).prefs.all.toMutableMap()
        // When the design for widget id -1 is active, only the list of piece modes is exported, as
        // a JSON array string, and it overrides any stored value. restore later rebuilds the
        // pieces from these modes.
        if (CalendarDesign.active(c, -1)) {
            settings["calendar.design.template"] = JSONArray(CalendarDesign.read(c, -1).map { it.mode }).toString()
        }
        // Sorting keeps the item order the same from one export to the next.
        settings.toSortedMap().forEach { (key, value) ->
            val kind = type(key) ?: return@forEach
            // A set becomes a sorted JSON array of its strings. A value that is not a Set under a
            // set key is written as an empty array.
            items.put(JSONObject().put("key", key).put("type", kind).put("value",
                if (kind == "set") JSONArray((value as? Set<*>)?.filterIsInstance<String>()?.sorted() ?: emptyList<String>()) else value))
        }
        val audio = JSONObject()
        var audioTotal = 0
        // The audio ids come from the Leitner card data. A missing file stops the whole export
        // with a message asking the user to re-pick the audio or remove it from the card.
        StudyAudio.references(Leitner.read(c)).sorted().forEach { id ->
            val file = StudyAudio.file(c, id)
            require(file.isFile) { "یک صوت کارت در دسترس نیست؛ آن را دوباره انتخاب یا از کارت حذف کنید." }
            val bytes = file.readBytes()
            // An id must equal the hash of its file's bytes. parse applies the same rule, so the
            // audio is addressed by its content.
            require(bytes.size <= StudyAudio.MAX_FILE && StudyAudio.hash(bytes) == id)
            audioTotal += bytes.size
            // Keeps a running total so the combined audio stays within the cap, not only each
            // single file.
            require(audioTotal <= StudyAudio.MAX_TOTAL)
            audio.put(id, Base64.encodeToString(bytes, Base64.NO_WRAP))
        }
        // The payload is built as a string before hashing, so the digest covers exactly the text
        // that is stored. Because the payload sits in the wrapper as a string field, indenting the
        // wrapper with toString(2) does not change the hashed text.
        val payload = JSONObject().put("created", System.currentTimeMillis())
            .put("version", "5.0.0").put("settings", items)
            .put("studyAudio", audio).toString()
        // Schema 1 means the backup has no audio and schema 2 means it has some; parse accepts
        // both.
        val out = JSONObject().put("format", "asa-backup").put("schema", if (audio.length() == 0) 1 else 2)
            .put("sha256", hash(payload)).put("payload", payload).toString(2).toByteArray(Charsets.UTF_8)
        // The size is checked only after encoding, because Base64 and indentation make the output
        // larger than the raw data.
        require(out.size <= LIMIT) { "حجم اطلاعات از سقف پشتیبان بیشتر است." }
        return out
    }

    fun read(input: InputStream): ByteArray {
        // Reads in 16 KiB chunks.
        val output = ByteArrayOutputStream(); val buffer = ByteArray(16 * 1024)
        while (true) {
            val count = input.read(buffer); if (count < 0) break
            // The size is checked before each write, so no more than LIMIT bytes are ever
            // buffered. For example, once exactly 40 MiB is held, even one more byte is refused.
            require(output.size() + count <= LIMIT) { "فایل پشتیبان بیش از ۴۰ مگابایت است." }
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    // Rejects JSON nested deeper than 24 levels before it is parsed.
    private fun depth(text: String) {
        // Brackets inside string literals are not counted. escaped makes sure that \" does not end
        // a string early.
        var level = 0; var quoted = false; var escaped = false
        for (ch in text) {
            if (quoted) when {
                escaped -> escaped = false
                ch == '\\' -> escaped = true
                ch == '"' -> quoted = false
            } else when (ch) {
                '"' -> quoted = true
                '[', '{' -> { level++; require(level <= 24) { "ساختار فایل معتبر نیست." } }
                ']', '}' -> level--
            }
        }
    }

    fun parse(bytes: ByteArray): Prepared {
        // The raw text is checked for depth before JSONObject builds a tree from it.
        require(bytes.size <= LIMIT); val raw = bytes.toString(Charsets.UTF_8); depth(raw)
        // A file that is not JSON, or JSON without these fields, gets the same refusal.
        val wrapper = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        // optInt turns a missing schema into 0, so the file is refused.
        require(wrapper.optString("format") == "asa-backup" && wrapper.optInt("schema") in 1..2) {
            "این فایل پشتیبان آسا یا نسخهٔ پشتیبانی‌شده نیست."
        }
        val payload = wrapper.getString("payload")
        // Compares the digest of the payload string exactly as it is stored. Any refusal here or
        // later throws before anything is written.
        require(hash(payload) == wrapper.getString("sha256")) { "فایل ناقص یا تغییرکرده است؛ بازیابی انجام نشد." }
        // The payload needs its own depth check because its brackets were inside a quoted string
        // when the raw text was scanned.
        depth(payload); val data = JSONObject(payload); val settings = data.getJSONArray("settings")
        require(settings.length() <= 10_000)
        val values = mutableMapOf<String, Any>()
        for (i in 0 until settings.length()) {
            val item = settings.getJSONObject(i); val key = item.getString("key"); val kind = type(key)
            // Each key must be recognized, no longer than 180 characters, tagged with the same
            // type code that type() gives it, and not seen before in the file.
            require(key.length <= 180 && kind != null && kind == item.getString("type") && key !in values) { "تنظیم ناشناخته یا تکراری در پشتیبان." }
            val value = item.get("value")
            // Example for "i": 3.0 is accepted as 3, but 3.5 or infinity is refused. Example for
            // "l": the number's text must be a sign and at most 18 digits, so a value such as 1.5
            // is refused.
            values[key] = when (kind) {
                "b" -> { require(value is Boolean); value }
                "f" -> { require(value is Number && value.toDouble().isFinite()); value.toFloat() }
                "i" -> { require(value is Number && value.toDouble().isFinite() && value.toDouble() == value.toInt().toDouble()); value.toInt() }
                "l" -> { require(value is Number && value.toString().matches(Regex("-?[0-9]{1,18}"))); value.toLong() }
                "s" -> { require(value is String && value.length <= 4_000_000)
                    // String values that look like JSON are depth-checked too, because several of
                    // them are parsed again below.
                    if (value.trimStart().let { it.startsWith("[") || it.startsWith("{") }) depth(value)
                    value }
                "set" -> { require(value is JSONArray && value.length() <= 1_000)
                    (0 until value.length()).map { position -> value.getString(position).also { require(it.length <= 200) } }.toSet() }
                else -> error("نوع داده معتبر نیست")
            }
        }
        (values["calendar.zone"] as? String)?.let { ZoneId.of(it) }
        (values["calendar.lat"] as? Float)?.let { require(it in -90f..90f) }
        (values["calendar.lon"] as? Float)?.let { require(it in -180f..180f) }
        (values["calendar.design.template"] as? String)?.let { stored ->
            val modes = JSONArray(stored)
            require(modes.length() in 1..10)
            require((0 until modes.length()).all { CalendarDesign.modes.contains(modes.getString(it)) })
        }
        (values["leitner.data"] as? String)?.let(Leitner::decode)
        (values["azan.reminder.messages"] as? String)?.let { PreAdhanMessages.validate(JSONArray(it)) }
        // A key that is missing gives an empty array, so its checks below pass trivially. Each
        // such list is capped at 1,000 entries.
        fun array(key: String) = JSONArray(values[key] as? String ?: "[]").also { require(it.length() <= 1_000) }
        val reminders = array("reminders"); val ids = mutableSetOf<String>()
        for (i in 0 until reminders.length()) {
            val item = reminders.getJSONObject(i); val id = item.getString("id")
            // An id must be 1 to 100 letters, digits or hyphens, and it must be unique, which
            // ids.add confirms by returning false on a repeat.
            require(id.matches(Regex("[a-zA-Z0-9-]{1,100}")) && ids.add(id))
            require(item.getString("title").length in 1..2_000)
            require(item.getString("repeat") in Recurrence.kinds)
            ZoneId.of(item.getString("zone"))
            require(item.getString("status") in listOf("done", "due", "scheduled"))
            val due = item.getLong("due"); require(due > 0 && due < 4_102_444_800_001)
            // anchor falls back to due when it is absent, and both must lie in the same bounded
            // range.
            val anchor = item.optLong("anchor", item.getLong("due")); require(anchor > 0 && anchor < 4_102_444_800_001)
            // weekdays is a comma list, and each entry must be 0 to 6. For example, "1,3,5" passes
            // but "7" or "x" fails. A reminder that repeats on weekdays needs at least one entry.
            val weekdays = item.optString("weekdays").split(',').filter { it.isNotEmpty() }
            require(weekdays.all { (it.toIntOrNull() ?: -1) in 0..6 })
            require(item.getString("repeat") != "weekdays" || weekdays.isNotEmpty())
            val dates = item.optString("dates").split(',').filter { it.isNotEmpty() }
            // Each date entry must be a whole number in a fixed range, with at most 1,000 entries.
            // A reminder that repeats on dates needs at least one.
            require(dates.size <= 1_000 && dates.all { value -> value.toLongOrNull()?.let { it in -719_162L until 2_932_897L } == true })
            require(item.getString("repeat") != "dates" || dates.isNotEmpty())
        }
        val notes = array("notes.items"); val noteIds = mutableSetOf<String>()
        for (i in 0 until notes.length()) {
            val item = notes.getJSONObject(i); val id = item.getString("id")
            // Note ids must be unique and at most 100 characters. Notes that have a category must
            // also decode as day entries.
            require(noteIds.add(id) && id.length <= 100)
            require(item.optString("title").length <= 200 && item.optString("body").length <= 6_000)
            if (item.has("category")) require(DayEntries.decode(item) != null) { "یادداشت تقویمی معتبر نیست." }
        }
        // Each draft's kind field must match the suffix of its key. ofEpochDay throws when the day
        // is outside the supported range.
        listOf("خمس", "زکات").forEach { kind ->
            (values["finance.draft.$kind"] as? String)?.let { text ->
                val draft = JSONObject(text)
                require(draft.getString("kind") == kind && draft.getInt("reference") in Finance.references.indices &&
                    draft.getString("currency") in listOf("تومان", "ریال") &&
                    draft.getString("title").length <= 200)
                LocalDate.ofEpochDay(draft.getLong("day"))
                val rows = draft.getJSONArray("items"); require(rows.length() <= 100)
                for (i in 0 until rows.length()) rows.getJSONObject(i).let { item ->
                    require(item.getString("label").length in 1..200)
                    FinanceMath.number(item.getString("value"))
                    // The allowed row types depend on which of the two kinds the draft is.
                    require(item.getString("type") in if (kind == "خمس") Finance.khumsTypes else Finance.zakatTypes)
                }
            }
        }
        val records = array("finance.records"); val recordIds = mutableSetOf<String>()
        for (i in 0 until records.length()) {
            // Beyond Finance.validate, record ids must be unique and the day must be a valid epoch
            // day.
            val item = records.getJSONObject(i); Finance.validate(item)
            val id = item.getString("id")
            require(recordIds.add(id)); LocalDate.ofEpochDay(item.getLong("day"))
        }
        val presets = array("presets")
        for (i in 0 until presets.length()) {
            val item = presets.getJSONObject(i)
            // A preset's minutes must be 1 to 10,080.
            require(item.getString("id").length in 1..100 && item.getString("title").length in 1..200 &&
                item.getInt("minutes") in 1..10_080)
        }
        // Every other key that starts with "dues." holds one JSON object; Dues.amount must accept
        // its amount.
        values.filterKeys { it.startsWith("dues.") && it != "dues.history" }.forEach { (_, value) ->
            val item = JSONObject(value as String)
            require(item.getString("kind") in listOf("خمس", "زکات") &&
                item.getString("currency") in listOf("ریال", "تومان"))
            Dues.amount(item.getString("amount"))
        }
        val history = array("dues.history")
        for (i in 0 until history.length()) {
            val item = history.getJSONObject(i)
            require(item.getString("kind") in listOf("خمس", "زکات") &&
                item.getString("currency") in listOf("ریال", "تومان"))
            Dues.amount(item.getString("amount")); require(item.getLong("at") > 0)
            // Both reminder and token must be present as strings.
            item.getString("reminder"); item.getString("token")
        }
        // Unknown tile names are dropped instead of rejecting the backup. For example, "a,x,b"
        // becomes "a,b" when x is not one of the default tiles.
        values["home.tiles"]?.let { stored ->
            values["home.tiles"] = (stored as String).split(',').filter { it in HomeTiles.defaults }.joinToString(",")
        }
        // Custom preludes are reset to none.
        values.filterKeys { it.matches(Regex("azan\\.[0-7]\\.prelude")) && values[it] == "custom" }.keys.forEach { values[it] = "none" }
        // A schema 1 backup has no audio object, which is treated as empty.
        val audioObject = data.optJSONObject("studyAudio") ?: JSONObject()
        val audio = mutableMapOf<String, ByteArray>(); var audioTotal = 0
        require(audioObject.length() <= 10_000)
        audioObject.keys().forEach { id ->
            StudyAudio.valid(id)
            require(id.isNotEmpty())
            val encoded = audioObject.getString(id)
            // The encoded length is capped before decoding, which bounds the size of each decoded
            // buffer.
            require(encoded.length <= 2_796_210)
            val decoded = Base64.decode(encoded, Base64.NO_WRAP)
            require(decoded.isNotEmpty() && decoded.size <= StudyAudio.MAX_FILE && StudyAudio.hash(decoded) == id) { "فایل صوت کارت ناقص است." }
            audioTotal += decoded.size
            require(audioTotal <= StudyAudio.MAX_TOTAL)
            audio[id] = decoded
        }
        // The audio ids that the restored cards reference must match the embedded audio exactly:
        // none missing and none extra.
        val references = StudyAudio.references((values["leitner.data"] as? String)?.let(Leitner::decode) ?: emptyList())
        require(references == audio.keys) { "صوت‌های پشتیبان کامل نیستند." }
        // The counts give the caller a summary of what the backup holds.
        return Prepared(values, data.getLong("created"), reminders.length(), notes.length(), records.length(), audio)
    }

    data class Prepared(val values: Map<String, Any>, val created: Long, val reminders: Int,
        val notes: Int, val calculations: Int, val audio: Map<String, ByteArray> = emptyMap())
    /**
     * Writes one value with the editor method that matches its runtime type; parse produces only
     * these types.
     */
    private fun put(editor: SharedPreferences.Editor, key: String, value: Any) { when (value) {
        is String -> editor.putString(key, value); is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value); is Float -> editor.putFloat(key, value)
        is Boolean -> editor.putBoolean(key, value)
        is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
        else -> error("نوع داده پشتیبانی نمی‌شود")
    } }
    fun restore(c: Context, prepared: Prepared): String {
        // Restoring is refused while a silent session is running or adhan audio is playing.
        require(Store(c).session() == null && !AzanPlaybackService.running) { "ابتدا تایمر سایلنت و پخش اذان را متوقف کنید." }
        // The existing reminders are read before the preferences are replaced, so their deliveries
        // can still be cancelled afterwards.
        val prefs = Store(c).prefs; val oldReminders = Reminders(c).items(); val values = prepared.values.toMutableMap()
        JSONArray(values["reminders"] as? String ?: "[]").let { array ->
            for (i in 0 until array.length()) with(array.getJSONObject(i)) { put("token", UUID.randomUUID().toString())
                if (getString("status") == "scheduled" && getLong("due") <= System.currentTimeMillis()) put("status", "due") }
            values["reminders"] = array.toString()
        }
        // The current state is exported to a temp file and renamed, so before-restore.json is
        // replaced only by a complete file. If that export throws, the restore stops before
        // anything changes.
        val backup = File(c.createDeviceProtectedStorageContext().filesDir, "before-restore.json")
        val temp = File(backup.parentFile, "before-restore.tmp"); temp.writeBytes(export(c))
        check(temp.renameTo(backup)) { "پشتیبان قبل از بازیابی ذخیره نشد." }
        prepared.audio.forEach { (id, bytes) ->
            require(StudyAudio.hash(bytes) == id)
            val target = StudyAudio.file(c, id)
            // Files that already exist are kept. New ones are written to a temp file and renamed,
            // and the finally block deletes any temp file left behind.
            if (!target.exists()) {
                target.parentFile!!.mkdirs()
                val temporary = File.createTempFile("restore-", ".tmp", target.parentFile)
                try { temporary.writeBytes(bytes); check(temporary.renameTo(target)) }
                finally { temporary.delete() }
            }
        }
        // Alarms for the current cards are cancelled while their ids can still be read from the
        // old data.
        Leitner.read(c).forEach { LeitnerAlarm.cancel(c, it.id) }
        // A single editor removes the message cycle and every recognized key, then puts the
        // restored values and commits synchronously. Recognized keys missing from the backup are
        // cleared, and keys that type() does not recognize are kept.
        prefs.edit().remove("azan.reminder.messageCycle")
            .apply { prefs.all.keys.filter { type(it) != null }.forEach { remove(it) } }
            .also { values.forEach { (key, value) -> put(it, key, value) } }
            .also { check(it.commit()) { "نوشتن اطلاعات انجام نشد." } }
        val warnings = mutableListOf<String>()
        (values["calendar.design.template"] as? String)?.let { stored -> runCatching {
            val modes = JSONArray(stored)
            val pieces = (0 until modes.length()).map { position ->
                val mode = modes.getString(position)
                CalendarPiece(if (mode in listOf("dates", "hero")) mode else "n:${UUID.randomUUID()}", mode) }
            CombinedContent.defaults(c, -1)
            CalendarDesign.save(c, -1, pieces)
        }.onFailure { warnings += "چیدمان تقویم" } }
        // Each old reminder is cancelled on its own, so one failure does not skip the rest.
        oldReminders.forEach { item -> runCatching { Reminders(c).cancelDelivery(item) }.onFailure { warnings += "پاک‌سازی یادآور قبلی" } }
        // The rescheduling steps run independently. The label of each step that fails is added to
        // the warnings.
        listOf<Pair<String, () -> Unit>>(
            "یادآورها" to { Reminders(c).recover() }, "جعبهٔ لایتنر" to { LeitnerAlarm.reschedule(c, force = true) },
            "اذان" to { AzanEngine(c).reschedule(invalidate = true) },
            "خبر" to { NewsRefresh.schedule(c) },
            "تاریخ و ویجت" to { Upcoming.clear(); StatusDate.refresh(c); Widgets.updateAll(c); CalendarRefresh.schedule(c) }
        ).forEach { (label, action) -> runCatching(action).onFailure { warnings += label } }
        // The message shown to the user names each area that failed, or gives a general success
        // notice.
        return if (warnings.isEmpty()) "اطلاعات بازیابی شد. دسترسی اعلان و هشدار دقیق را در گوشی جدید بررسی کنید؛ ویجت‌ها را دوباره روی صفحه اضافه کنید."
        else "اطلاعات بازیابی شد؛ زمان‌بندی این بخش‌ها نیاز به بررسی دسترسی دارد: ${warnings.joinToString("، ")}"
    }
}
