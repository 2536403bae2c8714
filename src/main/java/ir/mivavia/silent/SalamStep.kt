package ir.mivavia.silent

/** یک مرحلهٔ مسیر: ایستگاه + نام دوستان + دعای آن مرحله. */
data class SalamStep(
    val name: String,
    val destination: String,
    val latitude: Double,
    val longitude: Double,
    val people: List<SalamPerson>,
    val arabic: String,
    val instruction: String = "",
)
