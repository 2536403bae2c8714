/*
 * Works out the minutes of the day at which a study box repeats, and the next such instant.
 * minutes returns fixed times, evenly spaced times or seeded random times. next turns the times
 * for today and the next two days into epoch milliseconds in the given zone. time and parseTime
 * convert between minute counts and HH:MM text.
 */
package ir.mivavia.silent

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.random.Random

/** Times a box repeats on — a pure function of the box and a date. */
object LeitnerPlan {
    fun minutes(b: StudyBox, date: LocalDate): List<Int> = when {
        b.mode == "fixed" -> b.times.sorted()
        b.mode == "interval" -> (0 until b.count).map { b.start + it * b.interval }
        else -> {
            // Seeding with the box seed xor the epoch day gives the same times for one box and
            // date on every call, and different ones on other days.
            val rng = Random(b.seed xor date.toEpochDay())
            val span = b.end - b.start + 1
            (0 until b.count).map { i ->
                val lo = b.start + i * span / b.count
                // The span is cut into count equal slots; start 480, end 599 and count 3 give
                // slots 480–520, 520–560 and 560–600, and hi is exclusive.
                val hi = b.start + (i + 1) * span / b.count
                rng.nextInt(lo, hi)
            }.sorted()
        }
    }

    /** Earliest time strictly after now, looking at today and the next two days. */
    fun next(b: StudyBox, now: Long, zone: ZoneId): Long? {
        if (!b.enabled || b.cards.isEmpty()) return null
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return (0..2).flatMap { d ->
            val date = today.plusDays(d.toLong())
            minutes(b, date).map {
                date.atStartOfDay().plusMinutes(it.toLong()).atZone(zone).toInstant().toEpochMilli()
            }
        }.distinct().filter { it > now }.minOrNull()
    }

    fun time(n: Int): String = Presentation.digits(String.format(Locale.ROOT, "%02d:%02d", n / 60, n % 60), "fa")

    /** Accepts digits in any script. */
    fun parseTime(s: String): Int {
        // Each character that is a decimal digit in any script becomes its ASCII digit, so Persian
        // digits parse.
        val nums = s.trim().map { c ->
            val v = Character.digit(c, 10)
            if (v >= 0) v.toString() else c.toString()
        }.joinToString("")
        val parts = nums.split(':')
        require(parts.size == 2)
        val h = parts[0].toInt()
        val m = parts[1].toInt()
        require(h in 0..23 && m in 0..59) { "ساعت را مانند ۰۸:۳۰ بنویسید." }
        return h * 60 + m
    }
}
