package ir.mivavia.silent

import android.content.Context
import android.net.Uri

/**
 * One prayer's alert settings, read from prefs on every access. Unset per-prayer keys fall back
 * to the global azan.* values.
 */
class PrayerAlert(c: Context, val prayer: Int) {
    private val global = AzanPrefs(c)
    private val p = global.p
    val screen: Boolean get() = p.getBoolean("azan.$prayer.screen", global.screen)
    val voice: Boolean get() = p.getBoolean("azan.$prayer.voice", global.voice)
    val chime: Boolean get() = p.getBoolean("azan.$prayer.chime", global.chime)
    val track: String get() = p.getString("azan.$prayer.track", null) ?: global.track
    /** "none", a key of AzanAudio.preludes, or "custom". */
    val prelude: String get() = p.getString("azan.$prayer.prelude", null) ?: if (global.salawat) "salawat" else "none"
    /** The picked file of a custom prelude; kept under a key that Backup does not export. */
    val custom: Uri? get() = p.getString("azan.$prayer.prelude.uri", null)?.let(Uri::parse)
    val audio: Boolean get() = queue().isNotEmpty()
    val alerts: Boolean get() = screen || audio

    fun preludeQueue(): List<String> = when {
        AzanAudio.preludes.any { it.key == prelude } -> listOf(prelude)
        prelude == "custom" && custom != null -> listOf("prelude:$prayer")
        else -> emptyList()
    }
    /** The chime comes first, so the gentle fade and skipped failures apply to the adhan itself. */
    fun mainQueue(): List<String> = listOfNotNull("chime".takeIf { chime }, track.takeIf { voice })
    fun queue(): List<String> = preludeQueue() + mainQueue()
}
