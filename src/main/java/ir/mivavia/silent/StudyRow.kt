package ir.mivavia.silent

/** یک ردیف خام از منبع (قبل از ساخت جعبه/کارت). */
data class StudyRow(val box: String, val front: String, val back: String, val source: String = "")
