package ir.mivavia.silent

import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode

// Pure financial math, kept separate from the UI.
object FinanceMath {

    val zero: BigDecimal = BigDecimal.ZERO

    // parse a user-typed number: the Persian separators (thousands '٬',
    // decimal '٫'), digits of any script, and plain commas and spaces.
    @Throws(IOException::class)
    fun number(s: String): BigDecimal {
        // Separators are dropped before mapping, and any script's digits become ASCII, so
        // "۱٬۲۳۴٫۵" parses as 1234.5.
        val english = s.trim().filterNot { it in ",٬ " }.map {
            when {
                it == '٫' -> '.'
                Character.digit(it, 10) >= 0 -> '0' + Character.digit(it, 10)
                else -> it
            }
        }.joinToString("")
        // A sign, an exponent, an empty string or more than 6 decimals fail here; require raises
        // IllegalArgumentException carrying the user-facing message.
        require(english.matches(Regex("[0-9]{1,18}(\\.[0-9]{1,6})?"))) {
            "عدد معتبر و نامنفی وارد کنید (حداکثر ۱۸ رقم و ۶ رقم اعشار)."
        }
        return BigDecimal(english)
    }

    fun plain(n: BigDecimal): String = n.stripTrailingZeros().toPlainString()

    // whole amount, rounded up.
    fun money(n: BigDecimal): String = n.setScale(0, RoundingMode.CEILING).toPlainString()

    // Khums: 20% of what remains after the deductions.
    fun khums(assets: BigDecimal, deductions: BigDecimal): BigDecimal {
        require(assets >= zero && deductions >= zero && deductions <= assets) {
            "کسورات نمی‌تواند بیشتر از دارایی مشمول باشد."
        }
        // Assets 1000 and deductions 200 give 160.0, with the scale of the 0.2 factor kept.
        return (assets - deductions) * BigDecimal("0.2")
    }

    // Crop zakat: nothing below the threshold, otherwise the weight times the
    // rate (10%, 5% or 7.5%).
    fun crop(weight: BigDecimal, rate: BigDecimal, threshold: BigDecimal = BigDecimal("847")): BigDecimal {
        require(
            weight >= zero &&
                listOf(BigDecimal("0.1"), BigDecimal("0.05"), BigDecimal("0.075")).contains(rate) &&
                threshold > zero
        )
        // A weight exactly at the threshold is charged.
        return if (weight < threshold) zero else weight * rate
    }

    // Gold (from 15 mithqal, in steps of 3) and silver (from 105 mithqal, in
    // steps of 21): 2.5% of the first threshold plus every full step above it.
    fun coins(mithqal: BigDecimal, gold: Boolean): BigDecimal {
        require(mithqal >= zero)
        val threshold = BigDecimal(if (gold) 15 else 105)
        val step = BigDecimal(if (gold) 3 else 21)
        if (mithqal < threshold) return zero
        val extra = mithqal - threshold
        // Gold at 20 mithqal: 5 extra gives 1 step, so (15 + 3) × 0.025 = 0.450.
        val steps = extra.divideToIntegralValue(step)
        return (threshold + steps * step) * BigDecimal("0.025")
    }

    // Zakat due on livestock of the given kind; entries with a zero count are dropped.
    fun animals(kind: String, n: Int): List<Pair<String, Int>> {
        // This bound keeps the group products in groups well inside Int range.
        require(n in 0..1_000_000)
        return when (kind) {
            // groups of 30 and 40.
            "cattle" -> groups(n, 30, 40).let {
                listOf("گوساله نر وارد سال دوم" to it.first, "گوساله ماده وارد سال سوم" to it.second)
            }
            "sheep" -> listOf("گوسفند وارد سال دوم (یا بز وارد سال سوم)" to sheep(n))
            // fixed tiers up to 120, then groups of 40 and 50.
            "camel" -> when {
                // Fewer than 5 camels gives 0, which the final filter removes.
                n < 26 -> listOf("گوسفند وارد سال دوم" to n / 5)
                n < 36 -> listOf("شتر ماده وارد سال دوم" to 1)
                n < 46 -> listOf("شتر ماده وارد سال سوم" to 1)
                n < 61 -> listOf("شتر ماده وارد سال چهارم" to 1)
                n < 76 -> listOf("شتر ماده وارد سال پنجم" to 1)
                n < 91 -> listOf("شتر ماده وارد سال سوم" to 2)
                n < 121 -> listOf("شتر ماده وارد سال چهارم" to 2)
                else -> groups(n, 40, 50).let {
                    listOf("شتر ماده وارد سال سوم" to it.first, "شتر ماده وارد سال چهارم" to it.second)
                }
            }
            else -> error("نوع دام معتبر نیست")
        }.filter { it.second > 0 }
    }

    // 201–300 gives three, 301–399 four, then one per hundred.
    fun sheep(n: Int): Int = when {
        n < 40 -> 0
        n < 121 -> 1
        n < 201 -> 2
        n < 301 -> 3
        n < 400 -> 4
        else -> n / 100
    }

    // x groups of a and y groups of b covering as much of n as possible;
    // the first split with the largest cover wins.
    fun groups(n: Int, a: Int, b: Int): Pair<Int, Int> {
        var best = 0 to 0
        var covered = 0
        // For n=130, a=30, b=40 the best split is x=3, y=1, covering all 130. The strict
        // comparison keeps the smaller y on ties, and if nothing fits the result is 0 to 0.
        for (y in 0..n / b) {
            val x = (n - y * b) / a
            if (x * a + y * b > covered) { best = x to y; covered = x * a + y * b }
        }
        return best
    }

}
