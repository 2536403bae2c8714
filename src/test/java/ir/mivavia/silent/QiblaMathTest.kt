/*
 * Checks that QiblaMath gives no bearing at the Kaaba itself and that delta from 350 to 10 wraps
 * to -20.
 */
package ir.mivavia.silent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QiblaMathTest {
    @Test
    fun noBearingAtTheKaabaAndTurnsWrapAround() {
        assertNull(QiblaMath.bearing(QiblaMath.KAABA_LAT, QiblaMath.KAABA_LON))
        assertEquals(-20.0, QiblaMath.delta(350.0, 10.0), 1e-9)
    }
}
