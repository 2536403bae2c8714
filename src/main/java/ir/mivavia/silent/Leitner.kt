/*
 * Stores Leitner study boxes as one JSON string in shared preferences and checks every box on both
 * read and write. read falls back to decks bundled in assets and upgrades older catalogue data
 * once by pruning retired cards and merging new bundled boxes. next, grade and addCards read the
 * whole list, change one box and write it back through update; remove writes through save
 * directly. save encodes, then decodes again before committing, so data that fails validation
 * never reaches storage. The @Synchronized methods lock this object, so these read-modify-write
 * cycles run one at a time.
 */
package ir.mivavia.silent

import android.content.Context
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Leitner {
    const val KEY = "leitner.data"
    const val MAX_CARDS = 10_000
    /**
     * Decoded bundled decks, kept for the life of the process so the asset is parsed only once.
     */
    private var bundled: List<StudyBox>? = null

    /**
     * If decoding the asset throws, nothing is cached and the next call tries again.
     */
    fun defaults(c: Context): List<StudyBox> = bundled ?: decode(
        c.assets.open("leitner/decks.json").bufferedReader().use { it.readText() }
    ).also { bundled = it }

    @Synchronized
    fun read(c: Context): List<StudyBox> {
        // Without stored data the bundled decks are returned but not saved.
        val raw = Store(c).prefs.getString(KEY, null) ?: return defaults(c)
        val boxes = decode(raw)
        // A missing "catalogue" counts as 1. encode always writes 2, so after the save below this
        // early return is taken on every later read.
        if (JSONObject(raw).optInt("catalogue", 1) >= 2) return boxes
        // Older catalogue: drop unchanged retired cards and add the newly bundled boxes.
        val old = JSONObject(c.assets.open("leitner/retired-410.json").bufferedReader().use { it.readText() })
        // Boxes absent from the retired file pass through untouched.
        val retained = boxes.mapNotNull { box ->
            val previous = old.optJSONObject(box.id) ?: return@mapNotNull box
            val previousHashes = previous.getJSONObject("cards")
            // Cards whose hash still matches the recorded one are unchanged retired cards and are
            // dropped. optString gives "" for ids not in the file, so cards the user added never
            // match and are kept.
            val cards = box.cards.filter { previousHashes.optString(it.id) != cardHash(it) }
            // A box left with no cards disappears. Otherwise bag and last are pruned to the
            // surviving cards so decode's bag check still passes.
            if (cards.isEmpty()) null
            else box.copy(
                name = if (box.name == previous.getString("name")) "کارت‌های شخصی • ${if (box.id == "poetry-500") "شعر" else "متن"}" else box.name,
                cards = cards,
                bag = box.bag.filter { id -> cards.any { it.id == id } },
                last = box.last.takeIf { last -> cards.any { it.id == last } }.orEmpty()
            )
        }.toMutableList()
        // Each new bundled box is trial-encoded with the list built so far. A box that would break
        // a limit is skipped instead of failing the whole migration; examples are passing
        // MAX_CARDS, going over 100 boxes, or reusing a card id.
        defaults(c).filter { it.id != "english-500" && boxes.none { existing -> existing.id == it.id } }.forEach { box ->
            runCatching { decode(encode(retained + box)) }.onSuccess { retained.add(box) }
        }
        save(c, retained)
        // Alarms are cancelled for every box listed in the retired file, including boxes kept
        // above.
        boxes.filter { old.has(it.id) }.forEach { LeitnerAlarm.cancel(c, it.id) }
        return retained
    }

    // Hex SHA-256 of front, back and source joined by NUL characters.
    private fun cardHash(card: StudyCard): String =
        MessageDigest.getInstance("SHA-256")
            .digest("${card.front}\u0000${card.back}\u0000${card.source}".toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun decode(raw: String): List<StudyBox> {
        // The limit counts UTF-8 bytes, so Persian text uses about twice its character count.
        require(raw.toByteArray().size <= 3 * 1024 * 1024) { "حجم جعبه‌ها بیش از ۳ مگابایت است." }
        val root = JSONObject(raw)
        require(root.getInt("schema") == 1)
        val items = root.getJSONArray("boxes")
        require(items.length() <= 100) { "حداکثر ۱۰۰ جعبه قابل ذخیره است." }
        val boxIds = mutableSetOf<String>()
        // Card ids must be unique across all boxes, not just within one box.
        val cardIds = mutableSetOf<String>()
        var cardCount = 0
        return (0 until items.length()).map { i ->
            val boxJson = items.getJSONObject(i)
            val id = boxJson.str("id", 100)
            require(Regex("[a-zA-Z0-9_-]+").matches(id) && boxIds.add(id))
            val serialized = boxJson.getJSONArray("cards")
            // The count is cumulative over boxes and is checked before this box's cards are
            // parsed.
            cardCount += serialized.length()
            require(cardCount <= MAX_CARDS) { "حداکثر ۱۰٬۰۰۰ کارت قابل ذخیره است." }
            val cards = (0 until serialized.length()).map { j ->
                val cardJson = serialized.getJSONObject(j)
                val cardId = cardJson.str("id", 100)
                require(Regex("[a-zA-Z0-9_-]+").matches(cardId) && cardIds.add(cardId))
                val level = cardJson.optInt("level", 1)
                // A due time of 0 makes the card due at once, because next selects cards with due
                // <= now.
                val due = cardJson.optLong("due", 0)
                val seen = cardJson.optLong("seen", 0)
                require(level in 1..5 && due in 0..4102444800000L && seen in 0..4102444800000L)
                val frontText = cardJson.str("front", 6000)
                val backText = cardJson.str("back", 6000)
                // Unlike front and back, the source may be empty or missing.
                val source = cardJson.optString("source")
                require(source.length <= 1000 && source.none { it.code < 32 && it != '\n' && it != '\t' }) { "منبع کارت بیش از ۱۰۰۰ نویسه است یا نویسهٔ نامعتبر دارد." }
                StudyCard(
                    cardId, frontText, backText, source, level, due, seen,
                    StudyAudio.valid(cardJson.optString("frontAudio")),
                    StudyAudio.valid(cardJson.optString("backAudio"))
                )
            }
            val selected = boxJson.optJSONArray("times") ?: JSONArray(listOf(540, 780, 1020))
            val times = (0 until selected.length()).map { selected.getInt(it) }
            // Times are distinct minutes of the day, from 1 to 24 entries, and are stored sorted.
            require(times.isNotEmpty() && times.size <= 24 && times.all { it in 0..1439 } && times.distinct().size == times.size)
            val queue = boxJson.optJSONArray("bag") ?: JSONArray()
            val bag = (0 until queue.length()).map { queue.getString(it) }
            // The bag may list only ids of this box's cards, each at most once.
            require(bag.distinct().size == bag.size && bag.all { selectedId -> cards.any { it.id == selectedId } })
            val output = StudyBox(
                id, boxJson.str("name", 120), cards, boxJson.optBoolean("enabled"),
                boxJson.optString("mode", "interval"), boxJson.optInt("count", 5),
                boxJson.optInt("interval", 240), boxJson.optInt("start", 420), boxJson.optInt("end", 1380),
                times.sorted(), boxJson.optBoolean("random", true), boxJson.optBoolean("lock", true),
                ReminderSounds.valid(boxJson.optString("sound", "ding_classic")),
                boxJson.optLong("seed", 1), bag, boxJson.optString("last")
            )
            validate(output)
            output
        }
    }

    /**
     * In interval mode, start 420, count 5 and interval 240 give a last reminder at 420 + 4 × 240
     * = 1380, which fits an end of 1380. A count of 6 gives 1620 and fails. The Long arithmetic
     * prevents Int overflow. Random mode needs at least count minutes in the inclusive window. An
     * enabled box needs at least one card.
     */
    fun validate(b: StudyBox) {
        val timeOk = b.mode in listOf("interval", "fixed", "random") &&
            b.count in 1..24 && b.interval in 1..1440 && b.start in 0..1439 && b.end in 0..1439 && b.start < b.end
        require(timeOk) { "زمان‌بندی را بررسی کنید؛ پایان بازه باید بعد از شروع باشد." }
        require(b.mode != "interval" || b.start + (b.count - 1L) * b.interval <= b.end) {
            "این تعداد یادآوری با فاصلهٔ انتخاب‌شده در بازه جا نمی‌شود؛ تعداد یا فاصله را کم کنید یا بازه را بزرگ‌تر کنید."
        }
        require(b.mode != "random" || (b.end - b.start + 1) >= b.count) {
            "بازهٔ انتخاب‌شده برای تعداد یادآورها کوتاه است."
        }
        require(!b.enabled || b.cards.isNotEmpty()) { "ابتدا یک کارت به جعبه اضافه کنید." }
    }

    fun encode(boxes: List<StudyBox>): String {
        val all = JSONArray()
        boxes.forEach { b ->
            val cards = JSONArray()
            b.cards.forEach { c ->
                cards.put(JSONObject().put("id", c.id).put("front", c.front).put("back", c.back)
                    .put("source", c.source).put("level", c.level).put("due", c.due).put("seen", c.seen)
                    .put("frontAudio", c.frontAudio).put("backAudio", c.backAudio))
            }
            all.put(JSONObject().put("id", b.id).put("name", b.name).put("cards", cards)
                .put("enabled", b.enabled).put("mode", b.mode).put("count", b.count)
                .put("interval", b.interval).put("start", b.start).put("end", b.end)
                .put("times", JSONArray(b.times)).put("random", b.random).put("lock", b.lock)
                .put("sound", b.sound).put("seed", b.seed).put("bag", JSONArray(b.bag)).put("last", b.last))
        }
        return JSONObject().put("schema", 1).put("catalogue", 2).put("boxes", all).toString()
    }

    @Synchronized
    fun save(c: Context, boxes: List<StudyBox>) {
        val raw = encode(boxes)
        // Only exceptions matter here; the decoded result is discarded. commit writes
        // synchronously, and when it returns false the method throws.
        decode(raw)
        if (!Store(c).prefs.edit().putString(KEY, raw).commit()) {
            throw IllegalStateException("کارت‌ها ذخیره نشدند.")
        }
    }

    @Synchronized
    fun update(c: Context, box: StudyBox) {
        val items = read(c)
        save(c, if (items.any { it.id == box.id }) items.map { if (it.id == box.id) box else it } else items + box)
    }

    @Synchronized
    fun remove(c: Context, id: String) {
        save(c, read(c).filter { it.id != id })
        LeitnerAlarm.cancel(c, id)
        LeitnerAlarm.reschedule(c)
    }

    @Synchronized
    fun next(c: Context, id: String, now: Long = System.currentTimeMillis()): StudyCard? {
        val box = read(c).firstOrNull { it.id == id } ?: return null
        val due = box.cards.filter { it.due <= now }
        if (due.isEmpty()) return null
        val remaining = box.bag.filter { selected -> due.any { it.id == selected } }
        val order = remaining.ifEmpty {
            val fresh = if (box.random) due.map { it.id }.shuffled()
            else due.sortedWith(compareBy({ it.seen }, { it.due }, { it.id })).map { it.id }
            if (fresh.size > 1 && fresh.first() == box.last) fresh.drop(1) + fresh.first() else fresh
        }
        val chosen = order.first()
        update(c, box.copy(bag = order.drop(1), last = chosen))
        return due.first { it.id == chosen }
    }

    @Synchronized
    fun grade(c: Context, id: String, card: String, known: Boolean, now: Long = System.currentTimeMillis()) {
        // Throws if no box has this id. Example: a known card at level 2 moves to level 3 and is
        // due in 4 days, now + 4 × 86,400,000. A missed card resets to level 1, due in 1 day.
        val box = read(c).first { it.id == id }
        val days = listOf(1, 2, 4, 8, 16)
        val cards = box.cards.map {
            if (it.id != card) it else {
                val lvl = if (known) minOf(5, it.level + 1) else 1
                it.copy(level = lvl, due = now + days[lvl - 1] * 86_400_000L, seen = now)
            }
        }
        // The graded card leaves the bag, so it is not drawn again while it waits for its new due
        // time.
        update(c, box.copy(cards = cards, bag = box.bag.filterNot { it == card }))
    }

    @Synchronized
    fun addCards(c: Context, id: String, cards: List<StudyCard>): Int {
        // Duplicates are judged by the front and back pair, both inside the input and against the
        // box's cards. New cards get a fresh UUID, which passes decode's id pattern, and start at
        // level 1, due at once. The return value counts only cards actually added.
        val box = read(c).first { it.id == id }
        val existing = box.cards.map { it.front to it.back }.toSet()
        val added = cards.distinctBy { it.front to it.back }
            .filterNot { it.front to it.back in existing }
            .map { it.copy(id = UUID.randomUUID().toString(), level = 1, due = 0L, seen = 0L) }
        update(c, box.copy(cards = box.cards + added))
        return added.size
    }

    /**
     * get throws if the key is missing. Values must be strings, non-blank unless empty is set,
     * within max characters, and free of control characters other than newline and tab.
     */
    private fun JSONObject.str(key: String, max: Int, empty: Boolean = false): String {
        val v = get(key)
        require(v is String)
        require((empty || v.isNotBlank()) && v.length <= max &&
            v.none { it.code < 32 && it != '\n' && it != '\t' }) { "متن کارت یا نام جعبه معتبر نیست." }
        return v
    }
}
