/*
 * Computes khums or zakat results from a list of JSON items for a chosen reference, and keeps the
 * saved calculations as one JSON array in preferences. The form side uses referenceIds, types and
 * guide to decide which references and item types to offer. When a record is saved, validate
 * checks its fields and recomputes it through calculateRecord, which picks the current or legacy
 * calculator by the record's "rule". The stored total must equal the recomputed one, and only then
 * is the whole array rewritten. delete rewrites the array without the record and then removes its
 * reminder.
 */
package ir.mivavia.silent

import android.content.Context
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

object Finance {
    /**
     * Preference key for the JSON array of every saved record; records reads it, and save and
     * delete each replace the whole array.
     */
    const val KEY = "finance.records"
    /**
     * A record's "rule" must equal this constant or RULE, so calculateRecord can choose a
     * calculator; any other value makes calculateRecord throw, and that fails validate.
     */
    const val LEGACY_RULE = "2026-10-09.1"
    const val RULE = "2026-10-09.2"
    /**
     * Index 0 is the "choose" placeholder and index 3 is the office ruling used by officeRule;
     * calculate rejects indexes 0 and 10 because referenceIds leaves them out or they are filtered
     * away.
     */
    val references = listOf("مرجع محاسبه را انتخاب کنید","آیت‌الله سیستانی","امام خامنه‌ای","حکم تأییدشدهٔ دفتر مرجع","آیت‌الله نوری همدانی","آیت‌الله مکارم شیرازی","آیت‌الله جوادی آملی","آیت‌الله جعفر سبحانی","آیت‌الله وحید خراسانی","آیت‌الله شبیری زنجانی","انتخاب مرجع","آیت‌الله حسین مظاهری","آیت‌الله محمداسحاق فیاض","آیت‌الله بشیر نجفی","آیت‌الله بهجت","آیت‌الله فاضل لنکرانی","امام خمینی","آیت‌الله سید ابوالقاسم خویی")
    /**
     * Keys are the item types for khums: "deduct" is subtracted, "exempt" is tallied apart, and
     * every other key adds to assets; the linked map keeps the form's order.
     */
    val khumsTypes = linkedMapOf("cash" to "پول باقی‌مانده از درآمد","goods" to "کالا و خوراکیِ باقی‌مانده","gift" to "هدیه و جایزه","capital" to "سرمایه و ابزار کار","other" to "دارایی دیگر","exempt" to "مال معاف یا خمس‌پرداخت‌شده","deduct" to "بدهی قابل کسر")
    val zakatTypes = linkedMapOf("wheat" to "گندم","barley" to "جو","dates" to "خرما","raisins" to "کشمش","gold" to "پول طلای سکه‌دارِ رایج","silver" to "پول نقرهٔ سکه‌دارِ رایج","sheep" to "گوسفند و بز","cattle" to "گاو و گاومیش","camel" to "شتر","trade" to "کالای تجارت (احتیاط واجب)","manual" to "محاسبه با حکم دفتر مرجع")
    /**
     * These sets choose the branch that calculate takes for zakat items.
     */
    val crops=setOf("wheat","barley","dates","raisins"); val livestock=setOf("sheep","cattle","camel")
    // Crops and gold/silver coins have a unit price; a crop's rate per irrigation choice, in the form's order.
    val priced = crops + setOf("gold", "silver"); val irrigationRates = listOf("0.1", "0.05", "0.075")

    // The office ruling (3) is listed last and reference 10 is left out.
    fun referenceIds() = listOf(0,1,2) + (4 until references.size).filter { it != 10 } + listOf(3)
    fun officeRule(reference: Int) = reference == 3
    /**
     * Khums always gets every type; zakat under reference 1 gets the full list; a reference with a
     * FinanceRules.crop rule gets the crops plus "manual"; any other reference gets only "manual".
     */
    fun types(kind: String, reference: Int): LinkedHashMap<String, String> = if (kind == "خمس") khumsTypes else if (reference == 1) zakatTypes else if (FinanceRules.crop(reference) != null) LinkedHashMap(zakatTypes.filterKeys { it in crops || it == "manual" }) else linkedMapOf("manual" to zakatTypes.getValue("manual"))
    fun sources(reference: Int, kind: String) = FinanceRules.sources(reference, kind)
    /**
     * Indexes 0 and 10 get only a prompt to choose; otherwise the text starts with the reference
     * name, followed by the gift or zakat guidance from FinanceRules.
     */
    fun guide(reference: Int, kind: String) = when {
        reference == 0 -> "مرجع خود را انتخاب کنید؛ سپس دارایی یا محصول را اضافه کنید."
        reference == 10 -> "برای محاسبه، مرجع خود را انتخاب کنید."
        kind == "خمس" -> "${references[reference]}\n${FinanceRules.giftGuide(reference)}\nفقط ماندهٔ پایان سال را بنویسید؛ پولی را که قبلاً خرج کرده‌اید دوباره کم نکنید."
        else -> "${references[reference]}\n${FinanceRules.zakatGuide(reference)}"
    }

    fun calculateRecord(o: JSONObject): JSONObject = when (o.getString("rule")) {
        LEGACY_RULE -> FinanceLegacy.calculate(o.getString("kind"), o.getInt("reference"), o.getJSONArray("items"))
        RULE -> calculate(o.getString("kind"), o.getInt("reference"), o.getJSONArray("items"))
        else -> error("نسخهٔ این محاسبه پشتیبانی نمی‌شود.")
    }

    /**
     * Parses the stored array again on each call, and uses an empty array when the key is missing.
     */
    fun records(c: Context): List<JSONObject> = JSONArray(Store(c).prefs.getString(KEY, "[]")).let { a -> (0 until a.length()).map(a::getJSONObject) }

    /**
     * The 500-record cap counts only new ids; saving an existing id replaces it, and the
     * replacement moves to the end. A failed synchronous commit throws IllegalStateException
     * through check(false).
     */
    fun save(c: Context, record: JSONObject) {
        Finance.validate(record)
        val previous = records(c)
        if (previous.size >= 500 && previous.none { it.getString("id") == record.getString("id") }) throw IllegalArgumentException("حداکثر ۵۰۰ محاسبه قابل نگهداری است.")
        val a = JSONArray(); previous.filter { it.getString("id") != record.getString("id") }.forEach(a::put); a.put(record)
        if (!Store(c).prefs.edit().putString(KEY, a.toString()).commit()) check(false)
    }

    /**
     * Rewrites the array even when the id is absent, then deletes the reminder keyed
     * "finance-<id>" only after the commit has succeeded.
     */
    fun delete(c: Context, id: String) {
        val a = JSONArray()
        records(c).filter { it.getString("id") != id }.forEach(a::put)
        if (!Store(c).prefs.edit().putString(KEY, a.toString()).commit()) check(false)
        Reminders(c).delete("finance-$id")
    }

    /**
     * compareTo ignores scale, so a stored "10.0" matches a computed "10"; the total cannot be
     * edited apart from the items.
     */
    fun validate(o: JSONObject) {
        require(Regex("[a-zA-Z0-9-]{1,80}").matches(o.getString("id")))
        require(o.getString("kind") in listOf("خمس","زکات"))
        require(o.getInt("reference") in 1 until references.size)
        require(o.getString("currency") in listOf("تومان","ریال"))
        require(o.getString("title").length in 1..200)
        require(o.getJSONArray("items").length() in 1..100)
        val result = calculateRecord(o)
        require(FinanceMath.number(o.getString("total")).compareTo(FinanceMath.number(result.getString("total"))) == 0) {
            "جمع محاسبه با ریز اقلام تطابق ندارد."
        }
    }

    /**
     * Checks each item, adds it to running BigDecimal sums and writes one detail row per item. For
     * zakat, the total is the sum of the item amounts; for khums, the total is derived afterwards
     * from assets and deductions.
     */
    fun calculate(kind: String, reference: Int, items: JSONArray): JSONObject {
        require(kind in listOf("خمس","زکات") && reference in referenceIds().filter{it != 0} && items.length() in 1..100) { "مرجع را انتخاب و حداقل یک قلم اضافه کنید." }
        // assets, deductions and exempt change only for khums; caution tracks gift values that
        // were counted in assets as a precaution.
        var assets = BigDecimal.ZERO; var deductions = BigDecimal.ZERO; var exempt = BigDecimal.ZERO; var total = BigDecimal.ZERO; var caution = BigDecimal.ZERO
        // usedTypes rejects a second item of the same zakat type (other than "manual"), so each
        // threshold is tested against the combined quantity.
        val details = JSONArray(); val usedTypes = mutableSetOf<String>()
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index); val type = item.getString("type")
            require(item.getString("label").length in 1..200)
            require(item.optBoolean("confirmed")) { "درستی اطلاعات این مورد را تأیید کنید." }
            // Items confirmed for another reference must be confirmed again,
            // unless they were filled in automatically.
            val automaticSource = item.optBoolean("automatic") && reference != 3 && (if (kind == "خمس") type in setOf("cash","goods","gift") else type in crops && FinanceRules.crop(reference) != null && item.optString("costs","0") == "0")
            val hasReferenceBinding = item.has("confirmedReference")
            // An item with no "confirmedReference" passes; otherwise the binding must match the
            // reference, unless the item is an automatic source.
            require(!hasReferenceBinding || automaticSource || item.optInt("confirmedReference", -1) == reference) {
                "این مورد را برای مرجع جدید ویرایش و تأیید کنید."
            }
            if (reference == 3) require(item.optString("note").isNotBlank()) { "خلاصهٔ پاسخ دفتر مرجع را بنویسید." }
            val value = FinanceMath.number(item.getString("value")); var amount = BigDecimal.ZERO; var quantity = ""
            if (kind == "خمس") {
                require(type in khumsTypes)
                when {
                    // A "deduct" item with a blank note is rejected before its value is added.
                    type == "deduct" -> { require(item.optString("note").isNotBlank()) { "بنویسید این بدهی چرا قابل کسر است." }; deductions = deductions.add(value); quantity = "از جمع دارایی کم می‌شود" }
                    type == "exempt" -> { exempt = exempt.add(value); quantity = "در جمع خمس حساب نشده است" }
                    // FinanceRules.gift returns a pair of (ruling, text): "exempt" goes to exempt,
                    // "caution" goes to both assets and caution, and anything else goes to assets;
                    // under reference 3 a gift falls to the plain assets branch.
                    type == "gift" && reference != 3 -> FinanceRules.gift(reference, item).let { ruling -> quantity = ruling.second; when (ruling.first) { "exempt" -> exempt = exempt.add(value); "caution" -> { assets = assets.add(value); caution = caution.add(value) }; else -> assets = assets.add(value) } }
                    else -> assets = assets.add(value)
                }
                if (quantity.isEmpty()) quantity = if (type == "deduct") "از جمع دارایی کم می‌شود" else "در محاسبهٔ خمس حساب می‌شود"
                // This runs after the value has been added, but the error aborts the whole
                // calculation, so nothing is returned.
                if (type in setOf("capital","other","exempt") && item.optBoolean("automatic")) error("برای این دارایی، حکم مرجع باید جداگانه تأیید شود.")
            } else {
                require(types(kind, reference).containsKey(type)) { "برای این نوع مال، گزینهٔ محاسبه با حکم دفتر مرجع را انتخاب کنید." }
                if (type != "manual") require(usedTypes.add(type)) { "هر جنس را یک‌جا وارد کنید تا نصاب آن درست حساب شود." }
                require(item.optBoolean("confirmed")) { "ابتدا شرایط تعلق را بررسی و تأیید کنید." }
                // Price defaults to zero; crops require a positive price, and coins require one
                // only when their count is nonzero.
                val price = FinanceMath.number(item.optString("price", "0"))
                when (type) {
                    in crops -> {
                        val rule = FinanceRules.crop(reference) ?: error("حکم این محصول هنوز خودکار نیست.")
                        val rate = FinanceMath.number(item.getString("rate"))
                        val costs = FinanceMath.number(item.optString("costs", "0"))
                        require(costs.signum() == 0 || item.optString("note").isNotBlank()) { "هزینهٔ قابل کسر را کوتاه توضیح دهید." }
                        require(price.signum() > 0) { "قیمت هر کیلو را وارد کنید." }
                        val gross = value.multiply(price); require(costs <= gross) { "هزینه نمی‌تواند از ارزش محصول بیشتر باشد." }
                        // With costMode "none", costs are ignored and net equals gross.
                        val net = if (rule.costMode == "none") gross else gross - costs
                        // "net" mode compares money with money by pricing the weight threshold.
                        // Example: 1000 kg at price 10 with costs 2000 gives gross 10000 and net
                        // 8000. With a threshold of 900 kg, net mode tests 8000 >= 9000 and fails;
                        // other modes test 1000 >= 900, which passes, and at rate 0.05 the amount
                        // is 400.
                        val reached = if (rule.costMode == "net") net >= rule.threshold * price else value >= rule.threshold
                        FinanceMath.crop(value, rate, rule.threshold); amount = if (reached) net * rate else BigDecimal.ZERO
                        // The rate is shown as a percent: 0.05 becomes 5.
                        quantity = if (reached) "زکات با نرخ ${FinanceNumbers.display(FinanceMath.plain(rate*BigDecimal(100)))}٪" else "به حد لازم برای زکات نرسیده است"
                        quantity += " • حد وزن: ${FinanceNumbers.display(rule.threshold.toPlainString())} کیلوگرم"
                        if (rule.costMode == "none" && costs.signum() > 0) quantity += " • هزینهٔ کشت طبق احتیاط واجب کم نشده است"
                    }
                    "gold","silver" -> {
                        val coins = FinanceMath.coins(value, type == "gold"); require(coins.signum() == 0 || price.signum() > 0); amount = coins * price; quantity = "${FinanceMath.plain(coins)} مثقال صیرفی"
                    }
                    in livestock -> {
                        // intValueExact throws for a fractional or oversized head count; animals
                        // gives (name, count) pairs, and each pair needs its own positive price in
                        // "prices".
                        val animals = FinanceMath.animals(type, value.intValueExact()); val prices = item.getJSONArray("prices")
                        require(prices.length() == animals.size) { "قیمت دامِ واجب را دوباره وارد کنید." }
                        animals.forEachIndexed { n, (_, count) -> val itemPrice = FinanceMath.number(prices.getString(n)); require(itemPrice.signum() > 0); amount += itemPrice*BigDecimal(count) }
                        // An empty list means the herd is below the threshold, and the amount
                        // stays zero.
                        quantity = animals.joinToString(" + ") { (name, count) -> "$count $name" }.ifEmpty { "کمتر از نصاب" }
                    }
                    "trade" -> { val threshold = FinanceMath.number(item.getString("threshold")); require(threshold > BigDecimal.ZERO); amount = if (value >= threshold) value.multiply(BigDecimal("0.025")) else BigDecimal.ZERO; quantity = "۲٫۵٪ با رعایت شرایط مال‌التجاره" }
                    "manual" -> { val rate = FinanceMath.number(item.getString("rate")); val threshold = FinanceMath.number(item.getString("threshold")); require(rate<=BigDecimal(100) && item.optString("note").isNotBlank()); amount = if (value >= threshold) value.multiply(rate).divide(BigDecimal(100)) else BigDecimal.ZERO; quantity = "حکم دفتر: ${item.getString("note")}" }
                }
                total = total.add(amount)
            }
            // Khums rows always show an amount of zero, because amount is set only in the zakat
            // branches.
            details.put(JSONObject().put("label", item.getString("label")).put("amount", FinanceMath.plain(amount)).put("quantity", quantity))
        }
        // exempt is reported in the result but is not passed to FinanceMath.khums.
        if (kind == "خمس") total = FinanceMath.khums(assets, deductions)
        // Totals at or above 10^18 are rejected.
        require(total < BigDecimal("1000000000000000000")) { "جمع مبلغ بیش از محدودهٔ مجاز است." }
        // "total" is the money-formatted value that validate compares, while "exact" keeps the
        // plain unrounded figure.
        return JSONObject().put("total", FinanceMath.money(total)).put("exact", FinanceMath.plain(total)).put("assets", FinanceMath.plain(assets)).put("deductions", FinanceMath.plain(deductions)).put("exempt", FinanceMath.plain(exempt)).put("details", details).put("cautionAssets", FinanceMath.plain(caution))
    }
}
