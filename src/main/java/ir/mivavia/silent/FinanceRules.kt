/*
 * Maps an integer reference id to fixed rule data: a crop threshold with a cost mode, and a gift
 * mode that classifies a gift row as exempt, caution or taxable. Callers can use asksGiftSize and
 * asksGiftCustom to learn which row fields a reference needs, and gift validates those fields
 * before classifying. The guide methods build fixed text from the same crop rules and gift modes,
 * and sources returns link lists keyed by reference. Nothing here changes after startup, so each
 * call gives the same result for the same input.
 */
package ir.mivavia.silent

import java.math.BigDecimal
import org.json.JSONObject

object FinanceRules {
    /**
     * The threshold is built from a decimal string so the BigDecimal holds the exact value;
     * costMode is "none", "net" or "gross", and zakatGuide reads it.
     */
    data class Crop(val threshold: BigDecimal, val costMode: String)

    /**
     * References without a case, such as 3, give null, which zakatGuide uses to pick its fallback
     * text.
     */
    fun crop(reference: Int): Crop? = when (reference) {
        1 -> Crop(BigDecimal("847"), "none")
        4 -> Crop(BigDecimal("847.207"), "net")
        7 -> Crop(BigDecimal("847.665"), "net")
        2, 16 -> Crop(BigDecimal("847.207"), "gross")
        5 -> Crop(BigDecimal("847"), "net")
        else -> null
    }

    /**
     * References absent here, such as 3 or 10, have no mode: gift throws for them, both asks
     * methods return false, and giftGuide falls to its else text.
     */
    private val giftModes = mapOf(
        1 to "all",
        7 to "all",
        12 to "all",
        13 to "all",
        17 to "all",
        5 to "caution",
        14 to "caution",
        15 to "caution",
        9 to "valuableCaution",
        2 to "none",
        4 to "none",
        16 to "none",
        6 to "valuable",
        8 to "valuable",
        11 to "unusual"
    )

    /**
     * An unknown reference looks up null, which is not in the set, so the result is false.
     */
    fun asksGiftSize(reference: Int): Boolean = giftModes[reference] in setOf("valuable", "valuableCaution")

    fun asksGiftCustom(reference: Int): Boolean = giftModes[reference] == "unusual"

    fun gift(reference: Int, row: JSONObject): Pair<String, String> {
        // This check runs before any field validation, so an unmapped reference fails with
        // IllegalStateException even when the row is complete.
        val mode = giftModes[reference] ?: throw IllegalStateException("حکم هدیه برای این مرجع مشخص نیست.")
        // optInt returns 0 for a missing key, so a missing giftSize fails this check with
        // IllegalArgumentException; once it passes, the getInt calls below find a value of 1 or 2.
        require(!asksGiftSize(reference) || row.optInt("giftSize") in 1..2) { "هدیه را ویرایش کنید و مشخص کنید کم‌ارزش است یا باارزش." }
        require(!asksGiftCustom(reference) || row.optInt("giftCustom") in 1..2) { "هدیه را ویرایش کنید و مشخص کنید معمول است یا غیرمعمول." }
        // Branch order decides the result. For "valuableCaution", giftSize 1 gives caution and
        // giftSize 2 reaches else as taxable. For "valuable", giftSize 2 is taxable, and "all"
        // always reaches else.
        val (state, reason) = when {
            mode == "none" -> "exempt" to "اصل هدیه خمس واجب ندارد"
            mode == "valuable" && row.getInt("giftSize") == 1 -> "exempt" to "هدیهٔ کم‌ارزش: خمس ندارد"
            mode == "unusual" && row.getInt("giftCustom") == 1 -> "exempt" to "هدیهٔ متعارف: خمس ندارد"
            mode == "caution" || (mode == "valuableCaution" && row.getInt("giftSize") == 1) -> "caution" to "با احتیاط واجب در جمع خمس حساب شده است"
            else -> "taxable" to "هدیه در جمع خمس حساب شده است"
        }
        return state to reason
    }

    /**
     * Picks text by the same mode as gift; an unmapped reference gets the else text.
     */
    fun giftGuide(reference: Int): String = when (giftModes[reference]) {
        "all" -> "هدیه‌ای که از خرج سال اضافه بماند، در محاسبه حساب می‌شود."
        "valuable" -> "هدیهٔ باارزش حساب می‌شود؛ هدیهٔ کم‌ارزش حساب نمی‌شود."
        "unusual" -> "هدیهٔ معمول، مثل عیدی خانوادگی، حساب نمی‌شود؛ هدیهٔ غیرمعمول، مثل خانه، حساب می‌شود."
        "caution" -> "هدیهٔ باقی‌مانده با احتیاط واجب حساب می‌شود."
        "valuableCaution" -> "هدیهٔ باارزش حساب می‌شود؛ هدیهٔ کم‌ارزش با احتیاط واجب حساب می‌شود."
        "none" -> "اصل هدیه در خمس واجب حساب نمی‌شود."
        else -> "مبلغی را بنویسید که دفتر مرجع گفته است خمس دارد."
    }

    fun zakatGuide(reference: Int): String {
        val rule = crop(reference)
        // The text joins three parts: a fixed first line, a line chosen by costMode where "gross"
        // is reached only through else, and a last line that differs only for reference 1.
        return if (rule != null) {
            "وزن محصول، روش آبیاری و قیمت هر کیلو را وارد کنید.\n" + when (rule.costMode) {
                "none" -> "هزینهٔ کشت بنابر احتیاط واجب کم نمی‌شود."
                "net" -> "هزینهٔ مجاز ابتدا کم می‌شود؛ سپس حد لازم برای زکات بررسی می‌شود."
                else -> "حد لازم با کل محصول بررسی می‌شود؛ سپس هزینهٔ مجاز کم می‌شود."
            } + if (reference == 1) "\nمحاسبهٔ سکهٔ رایج، دام و کالای تجارت هم در دسترس است." else "\nبرای دام، سکه یا موارد دیگر، از «حکم دفتر مرجع» استفاده کنید."
        } else {
            "برای این مرجع، زکات با مبلغ، درصد و حداقلِ اعلام‌شده از دفتر محاسبه می‌شود. حکم خودکار محصولات و دام هنوز اضافه نشده است."
        }
    }

    private val giftSources = mapOf(
        1 to listOf("https://www.sistani.org/persian/book/50/74/"),
        2 to listOf("https://www.leader.ir/fa/faq?faq_search=&page=10&s=300", "https://www.leader.ir/fa/book/215/"),
        4 to listOf("https://noorihamedani.ir/post/view?id=9432"),
        5 to listOf("https://old.makarem.ir/main.aspx?lid=0&mid=28131&pid=61901&reader=1"),
        6 to listOf("https://javadi.esra.ir/fa/w/خمس-هديه-هِبه-)", "https://javadi.esra.ir/fa/w/احكام-خمس"),
        7 to listOf("https://www.tohid.ir/fa/index/book?bookID=159&page=0"),
        8 to listOf("https://www.wahidkhorasani.com/library/توضیح-المسائل", "https://download.ghbook.ir/downloads.php?file=105-f-13910603-resaleye-ayatolah-vahid-khorasani.htm&id=105"),
        9 to listOf("https://zanjani.ir/کتابخانه/رسالۀ-توضیح-المسائل/?fa="),
        11 to listOf("https://www.almazaheri.ir/farsi/Index.aspx?BookNum=165&ChapterNum=943&CompileNum=21&SectionNum=3992&TabID=0604"),
        12 to listOf("https://fa.alfayadh.org/lib/istiftaat-ar-1/3/"),
        13 to listOf("https://www.alnajafy.com/list/mainnews-9-1-677-118-1.html"),
        14 to listOf("https://bahjat.ir/fa/content/425"),
        15 to listOf("https://www.lankarani.com/far/library/view.php?action=view&id_book=198&page=217"),
        16 to listOf("https://www.imam-khomeini.ir/fa/bookPrint.aspx?ID=115468&ppage=196"),
        17 to listOf("https://www.al-khoei.us/fatawa1/index.php?id=2648")
    )

    private val cropSources = mapOf(
        1 to listOf(
            "https://www.sistani.org/persian/book/26576/6883/",
            "https://www.sistani.org/persian/book/26576/6890/",
            "https://www.sistani.org/persian/book/50/77/"
        ),
        2 to listOf("https://www.leader.ir/fa/faq?s=344", "https://www.leader.ir/fa/content/28877/"),
        4 to listOf("https://noorihamedani.ir/post/view?id=9443"),
        5 to listOf(
            "https://old.makarem.ir/main.aspx?catid=45786&lid=0&mid=258416&typeinfo=21",
            "https://old.makarem.ir/main.aspx?catid=0&lid=0&mid=2228&pid=61772&reader=1"
        ),
        7 to listOf("https://www.tohid.ir/fa/index/book?bookID=159&page=0"),
        13 to listOf("https://www.leader.ir/fa/book/1/1?sn=465")
    )

    /**
     * Only a kind equal to the fixed string selects the gift sources; any other kind selects the
     * crop sources. A missing entry gives an empty list: for example, reference 6 with a crop kind
     * returns nothing.
     */
    fun sources(reference: Int, kind: String): List<String> =
        (if (kind == "خمس") giftSources[reference] else cropSources[reference]).orEmpty()
}
