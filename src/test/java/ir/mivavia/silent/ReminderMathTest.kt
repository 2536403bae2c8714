package ir.mivavia.silent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneId

class ReminderMathTest {
    private val zone = ZoneId.of("Asia/Tehran")
    private fun at(text: String) = LocalDateTime.parse(text).atZone(zone).toInstant().toEpochMilli()

    @Test
    fun repeatsAtTheSameLocalTimeAfterNow() {
        assertEquals(at("2026-03-12T09:00"), ReminderMath.next(at("2026-03-09T09:00"), "daily", zone, at("2026-03-11T10:00")))
        assertEquals(at("2026-03-16T09:00"), ReminderMath.next(at("2026-03-09T09:00"), "weekly", zone, at("2026-03-09T08:00")))
        assertNull(ReminderMath.next(at("2026-03-09T09:00"), "once", zone, at("2026-03-11T10:00")))
    }
}
