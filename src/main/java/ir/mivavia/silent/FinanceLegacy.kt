/*
 * Validates a JSON list of items and computes a khums or zakat result, returned as JSON with
 * totals and one detail entry per row. Khums rows only add their values into assets, deductions or
 * exempt, and FinanceMath.khums derives the total once after the loop. Zakat rows each get an
 * amount from the FinanceMath helper for their type, and that amount is added to the running
 * total. Any failed require throws IllegalArgumentException with its message and stops the whole
 * calculation, so partial results are never returned.
 */
package ir.mivavia.silent

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

object FinanceLegacy {
    fun calculate(kind: String, reference: Int, items: JSONArray): JSONObject {
        // The reference must be at least 1 and below Finance.references.size, so index 0 is
        // rejected; there must be 1 to 100 items.
        require(reference in 1 until Finance.references.size && items.length() in 1..100) { "مرجع را انتخاب و حداقل یک قلم اضافه کنید." }
        var assets = BigDecimal.ZERO
        var deductions = BigDecimal.ZERO
        var exempt = BigDecimal.ZERO
        var total = BigDecimal.ZERO
        val details = JSONArray()
        val usedTypes = mutableSetOf<String>()
        for (index in 0 until items.length()) {
            val row = items.getJSONObject(index)
            val type = row.getString("type")
            require(row.getString("label").length in 1..200)
            require(row.optBoolean("confirmed")) { "شرایط تعلق را تأیید کنید." }
            // A row without confirmedReference passes this check; a row that has one must match
            // the current reference.
            require(!row.has("confirmedReference") || row.optInt("confirmedReference", -1) == reference) { "پس از تغییر مرجع، شرایط هر قلم را دوباره بررسی و تأیید کنید." }
            // For references 4 and above, every row needs a non-blank note and a
            // confirmedReference equal to the reference.
            if (reference.officeRule()) require(row.optString("note").isNotBlank() && row.optInt("confirmedReference", -1) == reference) { "شرح حکم و تأیید شرایط همین مرجع را برای هر قلم ثبت کنید." }
            val value = FinanceMath.number(row.getString("value"))
            var amount = BigDecimal.ZERO
            var quantity = ""
            if (kind == "خمس") {
                require(type in Finance.khumsTypes)
                if (type == "deduct") {
                    require(row.optString("note").isNotBlank()) { "دلیل کسور را ثبت کنید." }
                    deductions += value
                } else {
                    // && binds tighter than ||, so "exempt" always counts as exempt, "gift" counts
                    // as exempt only under reference 2, and every other type goes to assets;
                    // exempt is reported but not passed to FinanceMath.khums.
                    if (type == "exempt" || type == "gift" && reference == 2) exempt += value else assets += value
                }
            } else {
                // Any reference other than 1 accepts only the "manual" type.
                require(type in Finance.zakatTypes && (reference == 1 || type == "manual")) { "برای این مرجع، گزینهٔ حکم دفتر را انتخاب کنید." }
                // Set.add returns false for a repeat, so a second row of the same non-manual type
                // fails.
                if (type != "manual") require(usedTypes.add(type)) { "هر جنس را یک‌جا وارد کنید تا نصاب آن درست حساب شود." }
                require(row.optBoolean("confirmed")) { "ابتدا شرایط تعلق را بررسی و تأیید کنید." }
                val price = FinanceMath.number(row.optString("price", "0"))
                when {
                    type in Finance.crops -> {
                        val rate = FinanceMath.number(row.getString("rate"))
                        val produced = FinanceMath.crop(value, rate)
                        // A zero price is allowed only when the produced quantity is zero.
                        require(produced.signum() == 0 || price > BigDecimal.ZERO)
                        amount = produced * price
                        quantity = "${FinanceMath.plain(produced)} کیلوگرم"
                    }
                    type == "gold" || type == "silver" -> {
                        val weight = FinanceMath.coins(value, type == "gold")
                        require(weight.signum() == 0 || price > BigDecimal.ZERO)
                        amount = weight * price
                        quantity = "${FinanceMath.plain(weight)} مثقال صیرفی"
                    }
                    type in Finance.livestock -> {
                        // intValueExact throws ArithmeticException, not IllegalArgumentException,
                        // for a fractional value or one outside the Int range.
                        val tax = FinanceMath.animals(type, value.intValueExact())
                        val prices = row.getJSONArray("prices")
                        // The prices array needs one entry per pair in tax, read in the same
                        // order.
                        require(prices.length() == tax.size) { "قیمت دامِ واجب را دوباره وارد کنید." }
                        tax.forEachIndexed { animalIndex, (_, count) ->
                            val animalPrice = FinanceMath.number(prices.getString(animalIndex))
                            require(animalPrice > BigDecimal.ZERO)
                            amount += animalPrice * BigDecimal(count)
                        }
                        quantity = tax.joinToString(" + ") { "${it.second} ${it.first}" }.ifEmpty { "کمتر از نصاب" }
                    }
                    type == "trade" -> {
                        val threshold = FinanceMath.number(row.getString("threshold"))
                        require(threshold > BigDecimal.ZERO)
                        // Example: value 1000 with threshold 500 gives 1000 × 0.025 = 25; value
                        // 400 gives 0.
                        amount = if (value >= threshold) value * BigDecimal("0.025") else BigDecimal.ZERO
                        quantity = "۲٫۵٪ با رعایت شرایط مال‌التجاره"
                    }
                    type == "manual" -> {
                        val rate = FinanceMath.number(row.getString("rate"))
                        val threshold = FinanceMath.number(row.getString("threshold"))
                        require(rate <= BigDecimal(100) && row.optString("note").isNotBlank())
                        // Example: value 200, rate 10, threshold 100 gives 2000 / 100 = 20.
                        amount = if (value >= threshold) (value * rate).divide(BigDecimal(100)) else BigDecimal.ZERO
                        quantity = "حکم دفتر: ${row.getString("note")}"
                    }
                }
                total += amount
            }
            // Khums rows keep amount zero and an empty quantity here.
            details.put(JSONObject().put("label", row.getString("label")).put("amount", FinanceMath.plain(amount)).put("quantity", quantity))
        }
        // For khums, this replaces the running total, which no khums row changed.
        if (kind == "خمس") total = FinanceMath.khums(assets, deductions)
        // The total must stay below 10^18.
        require(total < BigDecimal("1000000000000000000")) { "جمع مبلغ بیش از محدودهٔ مجاز است." }
        return JSONObject().put("total", FinanceMath.money(total)).put("exact", FinanceMath.plain(total))
            .put("assets", FinanceMath.plain(assets)).put("deductions", FinanceMath.plain(deductions)).put("exempt", FinanceMath.plain(exempt)).put("details", details)
    }

    private fun Int.officeRule() = this >= 4
}
