/*
 * Unit checks for FinanceMath's number parsing and its khums, crop, gold and silver, and livestock
 * rules, each with a case that passes and one that is refused or yields zero.
 */
package ir.mivavia.silent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal

class FinanceMathTest {
    @Test
    fun parsesPersianDigitsAndSeparators() {
        // Persian digits with the Arabic thousands and decimal separators parse to 1234.5; a minus
        // sign and seven decimal places are refused.
        assertEquals(BigDecimal("1234.5"), FinanceMath.number("۱٬۲۳۴٫۵"))
        assertThrows(IllegalArgumentException::class.java) { FinanceMath.number("-5") }
        assertThrows(IllegalArgumentException::class.java) { FinanceMath.number("1.1234567") }
    }

    @Test
    fun khumsIsAFifthOfWhatRemains() {
        // A fifth of 1000 less 200: 800 / 5 = 160.
        assertEquals("160", FinanceMath.money(FinanceMath.khums(BigDecimal(1000), BigDecimal(200))))
        // Deductions larger than the amount are refused.
        assertThrows(IllegalArgumentException::class.java) { FinanceMath.khums(BigDecimal(100), BigDecimal(200)) }
    }

    @Test
    fun cropZakatStartsAtTheThreshold() {
        // 846 gives nothing and 847 gives a tenth, 84.7, so 847 is the first amount that pays.
        assertEquals(0, FinanceMath.crop(BigDecimal(846), BigDecimal("0.1")).signum())
        assertEquals("84.7", FinanceMath.plain(FinanceMath.crop(BigDecimal(847), BigDecimal("0.1"))))
        assertThrows(IllegalArgumentException::class.java) { FinanceMath.crop(BigDecimal(900), BigDecimal("0.2")) }
    }

    @Test
    fun goldAndSilverCountWholeSteps() {
        assertEquals("0.45", FinanceMath.plain(FinanceMath.coins(BigDecimal(20), true)))
        assertEquals(0, FinanceMath.coins(BigDecimal(104), false).signum())
    }

    @Test
    fun livestockTiersAndGroups() {
        assertEquals(listOf(3, 1), FinanceMath.animals("cattle", 130).map { it.second })
        assertTrue(FinanceMath.animals("camel", 4).isEmpty())
        assertEquals(listOf(2), FinanceMath.animals("camel", 100).map { it.second })
        assertEquals(3, FinanceMath.sheep(300))
        assertEquals(4, FinanceMath.sheep(399))
        assertThrows(IllegalStateException::class.java) { FinanceMath.animals("horse", 10) }
    }
}
