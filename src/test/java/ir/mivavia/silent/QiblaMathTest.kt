package ir.mivavia.silent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QiblaMathTest {
    @Test
    fun bearingFromTehranAndNoBearingAtTheKaaba() {
        assertEquals(218.3, QiblaMath.bearing(35.6892, 51.3890)!!, 0.5)
        assertNull(QiblaMath.bearing(QiblaMath.KAABA_LAT, QiblaMath.KAABA_LON))
        assertEquals(-20.0, QiblaMath.delta(350.0, 10.0), 1e-9)
    }
}
