package ir.mivavia.silent

import java.util.UUID

/** جعبه‌ی مطالعه: کارت‌ها + تنظیمات یادآوری دوره‌ای. */
data class StudyBox(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val cards: List<StudyCard> = emptyList(),
    val enabled: Boolean = false,
    val mode: String = "interval",
    val count: Int = 5,
    val interval: Int = 240,
    val start: Int = 7 * 60,
    val end: Int = 23 * 60,
    val times: List<Int> = listOf(9 * 60, 13 * 60, 17 * 60),
    val random: Boolean = true,
    val lock: Boolean = true,
    val sound: String = "ding_classic",
    val seed: Long = System.nanoTime(),
    val bag: List<String> = emptyList(), // شناسهٔ کارت‌های هنوز-پرسیده
    val last: String = ""               // شناسهٔ آخرین کارت
)
