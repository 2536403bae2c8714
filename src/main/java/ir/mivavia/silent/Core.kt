package ir.mivavia.silent

import java.util.Locale

object Core {
    // Longest allowed gap, in milliseconds, between consecutive taps of one sequence.
    const val TAP_WINDOW = 3_000L

    // Current UI language; selects the digit shapes used by fa().
    @Volatile var language = "fa"

    /**
     * Accepts only keys of exactly four colon-separated parts that start with "widget", such as
     * "widget:7:a:b", which gives 7; any other shape or a non-numeric second part gives null.
     */
    fun widgetId(key: String): Int? {
        val parts = key.split(":")
        if (parts.size != 4 || parts[0] != "widget") return null
        return parts[1].toIntOrNull()
    }

    // Only an unfinished sequence whose whole state still matches the expected one
    // and whose window has passed is reset.
    fun shouldResetTap(current: TapState, expected: TapState, now: Long): Boolean =
        current.count in 1..2 &&
            current.key == expected.key &&
            current.started == expected.started &&
            current.lastTap == expected.lastTap &&
            now - current.lastTap > TAP_WINDOW

    /**
     * The third tap in a row on one key within the window triggers and clears the state; `started`
     * keeps the time of the first tap.
     */
    fun tap(old: TapState, key: String, now: Long): TapResult {
        // A time value earlier than the last tap restarts the count.
        val count = if (old.key == key && old.count in 1..2 &&
            now >= old.lastTap && now - old.lastTap <= TAP_WINDOW
        ) old.count + 1 else 1
        if (count == 3) return TapResult(TapState(), fire = true)
        return TapResult(
            TapState(key, if (count == 1) now else old.started, count, now),
            fire = false
        )
    }

    fun duration(minutes: Int): Long {
        require(minutes in 1..1440 * 7) { "زمان باید بین ۱ تا ۱۰۰۸۰ دقیقه باشد" }
        // The Long factor prevents Int overflow; 1440 * 7 = 10080 minutes is one week, and 90
        // gives 5_400_000.
        return minutes * 60_000L
    }

    fun remaining(
        endElapsed: Long, endWall: Long, boot: Int, currentBoot: Int, elapsed: Long, wall: Long
    ): Long {
        // Elapsed time restarts on reboot, so the elapsed end is used only within the same boot,
        // and the wall-clock end otherwise.
        val value = if (boot == currentBoot) endElapsed - elapsed else endWall - wall
        return value.coerceAtLeast(0)
    }

    fun minutes(text: String): Int? {
        // Persian and Arabic-Indic digits count as ASCII, so "۹۰" parses as 90.
        val normalized = text.trim().map {
            when (it) {
                in '۰'..'۹' -> '0' + (it - '۰')
                in '٠'..'٩' -> '0' + (it - '٠')
                else -> it
            }
        }.joinToString("")
        val value = normalized.toIntOrNull() ?: return null
        return value.takeIf { it in 1..1440 * 7 }
    }

    // Converts ASCII digits to the digit shapes of the current language.
    fun fa(value: Any): String {
        val base = when (language) {
            "en" -> '0'.code
            "ar" -> 0x0660
            else -> 0x06f0
        }
        return value.toString().map { if (it in '0'..'9') (base + (it - '0')).toChar() else it }.joinToString("")
    }

    fun clock(ms: Long): String {
        // Rounds up to whole seconds, so 1 ms shows 00:00:01. Hours are not wrapped at 24.
        val display = (ms.coerceAtLeast(0) + 999) / 1000
        return fa(
            "%02d:%02d:%02d".format(
                Locale.US, display / 3600, (display / 60) % 60, display % 60
            )
        )
    }
}
