package ir.mivavia.silent

// Due payment for one reminder: khums or zakat, as a whole amount in the
// chosen currency.
data class DueRecord(val kind: String, val amount: String, val currency: String, val note: String)
