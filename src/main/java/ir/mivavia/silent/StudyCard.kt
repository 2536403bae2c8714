package ir.mivavia.silent

import java.util.UUID

/** کارت مطالعه: روی (پرامپت) و پشت (پاسخ). */
data class StudyCard(
    val id: String = UUID.randomUUID().toString(),
    val front: String,
    val back: String,
    val source: String = "",   // نام منبع کارت
    // سطح، موعد بعدی و آخرین دیده‌شدن
    val level: Int = 1,
    val due: Long = 0,
    val seen: Long = 0,
    val frontAudio: String = "",
    val backAudio: String = ""
)
