/*
 * Persists the app's state in device-protected SharedPreferences. That state is a JSON array of
 * presets, one active session stored as flat keys, multi-tap progress tagged with the boot count,
 * and per-widget slot settings under "widget.<id>." keys. Reads fall back to defaults when data is
 * missing or malformed. Most writes use commit and check its result, so a failed write throws.
 * Remaining-time and tap logic are delegated to Core, with Store supplying the clocks and the boot
 * count. Saving presets or a widget clears tap progress, so a partial tap sequence does not carry
 * over to changed targets.
 */
package ir.mivavia.silent

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

class Store(context: Context) {
    /**
     * Device-protected storage is readable before the user first unlocks after a reboot, so these
     * settings are available during direct boot.
     */
    val context: Context = context.createDeviceProtectedStorageContext()
    val prefs: SharedPreferences = this.context.getSharedPreferences("mivavia", Context.MODE_PRIVATE)

    init {
        // Seeds the file only when it holds no keys at all, which is the case on first run or
        // after data is cleared.
        if (prefs.all.isEmpty()) {
            prefs.edit()
                .putBoolean("install.defaults370", true)
                .putStringSet("home.hidden", setOf("reminders", "upcoming"))
                .commit()
        }
    }

    fun presets(): List<Preset> {
        // A missing key and a parse error both yield the built-in defaults. Entries with minutes
        // outside 1..10080 are dropped, and if none remain the defaults are returned. When
        // "whitelist" is absent it takes the "sleep" value, so {"sleep":true} gives whitelist
        // true.
        val raw = prefs.getString("presets", null) ?: return defaults
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    add(
                        Preset(
                            item.getString("id"),
                            item.getString("title"),
                            item.getInt("minutes"),
                            item.optBoolean("sleep"),
                            item.optBoolean("whitelist", item.optBoolean("sleep"))
                        )
                    )
                }
            }.filter { it.minutes in 1..10080 }.ifEmpty { defaults }
        } catch (_: Exception) { defaults }
    }

    fun savePresets(items: List<Preset>) {
        val array = JSONArray()
        items.forEach {
            array.put(JSONObject()
                .put("id", it.id)
                .put("title", it.title)
                .put("minutes", it.minutes)
                .put("sleep", it.sleep)
                .put("whitelist", it.whitelist))
        }
        // check throws IllegalStateException if the commit fails.
        check(prefs.edit().putString("presets", array.toString()).commit())
        clearTap()
    }

    fun session(): Session? {
        // Only the "active" flag gates the read. clearSession clears just that flag, so the other
        // session keys keep their old values until save overwrites them.
        if (!prefs.getBoolean("active", false)) return null
        return Session(
            prefs.getString("token", "")!!,
            prefs.getString("preset", "")!!,
            prefs.getString("title", "")!!,
            prefs.getBoolean("sleep", false),
            prefs.getLong("duration", 0),
            prefs.getLong("endWall", 0),
            prefs.getLong("endElapsed", 0),
            prefs.getInt("boot", -1)
        )
    }

    fun save(s: Session) {
        // All fields go through one editor and one commit, and a failed commit throws.
        check(prefs.edit().putBoolean("active", true).putString("token", s.token).putString("preset", s.presetId).putString("title", s.title).putBoolean("sleep", s.sleep).putLong("duration", s.duration).putLong("endWall", s.endWall).putLong("endElapsed", s.endElapsed).putInt("boot", s.boot).commit())
    }

    fun clearSession() {
        // Unlike save, this commit's result is not checked. It also drops any stored "error".
        prefs.edit().putBoolean("active", false).remove("error").commit()
        clearTap()
    }

    /**
     * Falls back to -1 if the setting cannot be read. Session and tap data compare this value with
     * the stored boot count to detect a reboot.
     */
    fun boot(): Int = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    /**
     * Core receives both elapsed-realtime and wall-clock values, along with the stored and current
     * boot counts, to compute what is left.
     */
    fun remaining(s: Session): Long = Core.remaining(
        s.endElapsed, s.endWall, s.boot, boot(),
        SystemClock.elapsedRealtime(), System.currentTimeMillis()
    )

    fun tap(key: String): TapResult {
        val now = SystemClock.elapsedRealtime()
        // The new state is stored with the current boot count, so tapState discards it after a
        // reboot.
        val result = Core.tap(tapState(), key, now)
        prefs.edit()
            .putString("tapKey", result.state.key)
            .putLong("tapStart", result.state.started)
            .putLong("tapLast", result.state.lastTap)
            .putInt("tapCount", result.state.count)
            .putInt("tapBoot", boot())
            .commit()
        return result
    }

    // Tap progress is only valid within the boot it was recorded in.
    fun tapState(): TapState =
        if (prefs.getInt("tapBoot", -2) == boot())
            /**
             * A missing tapLast falls back to tapStart. The -2 default for tapBoot differs from
             * boot()'s -1 fallback, so progress that was never recorded cannot match.
             */
            TapState(
                prefs.getString("tapKey", "")!!,
                prefs.getLong("tapStart", 0),
                prefs.getInt("tapCount", 0),
                prefs.getLong("tapLast", prefs.getLong("tapStart", 0))
            )
        else TapState()

    /**
     * tapBoot is kept. Later reads then find an empty key and a zero count.
     */
    fun clearTap() {
        prefs.edit().remove("tapKey").remove("tapStart").remove("tapLast").remove("tapCount").commit()
    }

    /**
     * Returns the stored count only when the boot and the key match and the last tap was
     * 0..Core.TAP_WINDOW ago. A negative gap gives 0.
     */
    fun tapCount(key: String): Int {
        return if (prefs.getInt("tapBoot", -2) == boot() &&
            prefs.getString("tapKey", "") == key &&
            SystemClock.elapsedRealtime() - prefs.getLong("tapLast", prefs.getLong("tapStart", 0)) in 0..Core.TAP_WINDOW
        ) prefs.getInt("tapCount", 0) else 0
    }

    /**
     * A slot whose saved id is missing or deleted falls back to a preset by position. For example,
     * with 3 presets and count 5, slots 3 and 4 get presets 0 and 1.
     */
    fun widgetBasePresets(id: Int, count: Int): List<Preset> {
        val all = presets()
        val saved = prefs.getString("widget.$id.slots", "")!!.split(",")
        return List(count) { slot ->
            (all + WidgetDuration.stopPreset).firstOrNull { it.id == saved.getOrNull(slot) } ?: all[slot % all.size]
        }
    }

    fun widgetSlot(id: Int, slot: Int, base: Preset): WidgetSlotConfig {
        val prefix = "widget.$id.slot.$slot"
        // Per-slot overrides apply only if they were saved for this same preset, so overrides left
        // by a replaced preset are ignored.
        val samePreset = prefs.getString("$prefix.preset", null) == base.id
        val minutes = if (samePreset) {
            // A stored value outside 1..10080 falls back to the preset's own minutes.
            prefs.getInt("$prefix.minutes", base.minutes).takeIf { it in 1..10080 } ?: base.minutes
        } else base.minutes
        val hours = if (samePreset) prefs.getBoolean("$prefix.hoursFormat", base.sleep) else base.sleep
        val icon = if (samePreset) {
            prefs.getString("$prefix.icon", "auto")
                ?.takeIf { it in WidgetDuration.iconKeys }
                ?: "auto"
        } else "auto"
        return WidgetSlotConfig(base.id, minutes, hours, icon)
    }

    fun widgetPresets(id: Int, count: Int): List<Preset> =
        widgetBasePresets(id, count).mapIndexed { slot, base ->
            WidgetDuration.effective(base, id, slot, widgetSlot(id, slot, base))
        }

    fun saveWidget(id: Int, slots: List<WidgetSlotConfig>, theme: Int, opacity: Int) {
        // Accepts 1 to 8 slots. A failed require throws IllegalArgumentException.
        require(slots.isNotEmpty() && slots.size <= 8 && slots.all { it.minutes in 1..10080 })
        val allowed = presets() + WidgetDuration.stopPreset
        // Rejects preset ids deleted after the configuration screen opened.
        require(slots.all { slot -> allowed.any { it.id == slot.presetId } }) {
            "یکی از حالت\u200cها حذف شده است؛ تنظیمات ویجت را دوباره باز کنید."
        }
        val edit = prefs.edit()
            .putString("widget.$id.slots", slots.joinToString(",") { it.presetId })
            .putInt("widget.$id.theme", theme.coerceIn(0, Widgets.themes.lastIndex))
            .putInt("widget.$id.opacity", opacity.coerceIn(30, 95))
        slots.forEachIndexed { index, slot ->
            val prefix = "widget.$id.slot.$index"
            val base = allowed.first { it.id == slot.presetId }
            edit.putString("$prefix.preset", slot.presetId)
                .putBoolean("$prefix.hoursFormat", slot.hoursFormat)
                .putString("$prefix.icon", slot.icon.takeIf { it in WidgetDuration.iconKeys } ?: "auto")
            // Minutes are stored only when they differ from the base, and never for stop slots.
            // Later changes to a preset's minutes then carry through to the widget.
            if (base.isStop || slot.minutes == base.minutes) {
                edit.remove("$prefix.minutes")
            } else {
                edit.putInt("$prefix.minutes", slot.minutes)
            }
        }
        // The tap keys are removed in the same commit as the widget settings.
        edit.remove("tapKey")
            .remove("tapStart")
            .remove("tapLast")
            .remove("tapCount")
        check(edit.commit()) { "ذخیره\u0654 تنظیمات ویجت انجام نشد؛ دوباره تلاش کنید." }
    }

    fun deleteWidget(id: Int) {
        val edit = prefs.edit()
        val prefix = "widget.$id."
        // The trailing dot in the prefix keeps widget 1 from matching keys of widget 12.
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach(edit::remove)
        edit.commit()
    }

    companion object {
        /**
         * This list is returned whenever no valid presets are stored. Only "sleep" sets the fourth
         * argument.
         */
        val defaults = listOf(
            Preset("p15", "استراحت", 15),
            Preset("p30", "جلسه", 30),
            Preset("p100", "تمرکز", 100),
            Preset("sleep", "خواب", 480, true)
        )
    }
}
