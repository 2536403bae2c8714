/*
 * Supplies a fixed, in-memory list of travel-ruling references, each with a Persian summary and
 * labeled sources. Kotlin builds the list once, on first access to the object, and it cannot
 * change afterward.
 */
package ir.mivavia.silent

object TravelRules {

    /**
     * Entries keep their declaration order. Each has a distinct key, so it can be found by key.
     * Its sources list may hold one pair or several.
     */
    val references = listOf(

        TravelReference(
            key = "sistani",
            name = "آیت‌الله سیستانی",
            summary = "حد ترخصِ خروج از وطن با دورشدن از دید معمول مردم شهر سنجیده می‌شود؛ در بازگشت، ورود به وطن ملاک است. مسافت شرعی موضوع دیگری است: هشت فرسخ، حدود ۴۴ کیلومتر؛ مبدأ معمولاً پایان شهر یا روستا است. شرایط کامل سفر را در منبع بخوانید.",
            sources = listOf(
                "حد ترخص • مسائل ۱۷۵۵ تا ۱۷۶۳" to "https://www.sistani.org/persian/book/26575/7143/",
                "مسافت شرعی • مسائل ۱۶۹۵ تا ۱۷۰۵" to "https://www.sistani.org/persian/book/26575/6849/"
            )
        ),

        TravelReference(
            key = "khamenei",
            name = "آیت‌الله خامنه‌ای",
            summary = "در پاسخ رسمی، نشنیدن اذان و ندیدن دیوارهای شهر برای حد ترخص مطرح شده و رعایت هر دو احتیاط دانسته شده است. در همان صفحه، چهار فرسخ حدود ۲۰٫۵ کیلومتر آمده است؛ این عدد حد ترخص نیست. شرایط کامل سفر را در منبع بخوانید.",
            sources = listOf(
                "منبع رسمی • پرسش‌های ۳۶۰۱۲ و ۳۹۳۶۹" to "https://www.leader.ir/fa/faq?faq_search=&page=6&s=266"
            )
        )

    )
}
