/*
 * Finds the Shia occasion title for a Gregorian date. It converts that date and the next day to
 * lunar month and day through CalendarMath.lunar, with the caller's adjustment. It then either
 * picks a month-end title or looks the month/day key up in a fixed table.
 */
package ir.mivavia.silent

import java.time.LocalDate

object ShiaCalendar {
    /**
     * Keys are lunar month/day with no zero padding, such as "1/10", matching how titles builds
     * its lookup key from the lunar fields.
     */
    private val dates = mapOf(
        "1/2" to "ورود امام حسین (ع) به کربلا",
        "1/9" to "تاسوعا",
        "1/10" to "عاشورای حسینی",
        "1/25" to "شهادت امام سجاد (ع)",
        "2/7" to "شهادت امام حسن مجتبی (ع)، به روایتی",
        "2/20" to "اربعین حسینی",
        "2/28" to "رحلت پیامبر اکرم (ص) و شهادت امام حسن مجتبی (ع)",
        "3/8" to "شهادت امام حسن عسکری (ع)",
        "3/17" to "میلاد پیامبر اکرم (ص) و امام جعفر صادق (ع)",
        "4/8" to "میلاد امام حسن عسکری (ع)",
        "4/10" to "وفات حضرت معصومه (س)",
        "5/5" to "میلاد حضرت زینب (س)",
        "5/13" to "شهادت حضرت فاطمه زهرا (س)، به روایت ۷۵ روز",
        "6/3" to "شهادت حضرت فاطمه زهرا (س)، به روایت ۹۵ روز",
        "6/13" to "وفات حضرت ام‌البنین (س)",
        "6/20" to "میلاد حضرت فاطمه زهرا (س)",
        "7/1" to "میلاد امام محمد باقر (ع)",
        "7/3" to "شهادت امام هادی (ع)",
        "7/10" to "میلاد امام جواد (ع)",
        "7/13" to "میلاد امام علی (ع)",
        "7/15" to "وفات حضرت زینب (س)",
        "7/25" to "شهادت امام موسی کاظم (ع)",
        "7/27" to "مبعث پیامبر اکرم (ص)",
        "8/3" to "میلاد امام حسین (ع)",
        "8/4" to "میلاد حضرت عباس (ع)",
        "8/5" to "میلاد امام سجاد (ع)",
        "8/11" to "میلاد حضرت علی‌اکبر (ع)",
        "8/15" to "میلاد امام مهدی (عج)؛ نیمهٔ شعبان",
        "9/10" to "وفات حضرت خدیجه (س)",
        "9/15" to "میلاد امام حسن مجتبی (ع)",
        "9/19" to "ضربت خوردن امام علی (ع)",
        "9/21" to "شهادت امام علی (ع)",
        "10/1" to "عید فطر",
        "10/8" to "سالروز تخریب بقیع",
        "10/25" to "شهادت امام جعفر صادق (ع)",
        "11/1" to "میلاد حضرت معصومه (س)",
        "11/11" to "میلاد امام رضا (ع)",
        "11/25" to "دحوالارض",
        "12/1" to "ازدواج امام علی (ع) و حضرت فاطمه زهرا (س)",
        "12/7" to "شهادت امام محمد باقر (ع)",
        "12/9" to "روز عرفه و شهادت حضرت مسلم بن عقیل (ع)",
        "12/10" to "عید قربان",
        "12/15" to "میلاد امام هادی (ع)",
        "12/18" to "عید غدیر خم",
        "12/24" to "روز مباهله"
    )

    fun titles(date: LocalDate, adjust: Int): List<String> {
        val day = CalendarMath.lunar(date, adjust)
        // Converting the following day with the same adjust shows whether today is the last day of
        // its lunar month. The fixed table cannot hold that day as a key.
        val tomorrow = CalendarMath.lunar(date.plusDays(1), adjust)
        // Returns at most one title; when nothing matches, the map lookup gives null and
        // listOfNotNull turns it into an empty list.
        return listOfNotNull(
            when {
                // Month-end cases take priority: on the last day of month 2 or 11 the fixed title
                // is returned, and the map is not checked for that day.
                tomorrow.month != day.month && day.month == 2 -> "شهادت امام رضا (ع)"
                tomorrow.month != day.month && day.month == 11 -> "شهادت امام جواد (ع)"
                else -> dates["${day.month}/${day.day}"]
            }
        )
    }
}
