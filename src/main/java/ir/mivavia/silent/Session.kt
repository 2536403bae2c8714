package ir.mivavia.silent

/** نشستِ فعال. */
data class Session(
    val token: String,
    val presetId: String,
    val title: String,
    val sleep: Boolean,
    val duration: Long,
    val endWall: Long,
    val endElapsed: Long,
    val boot: Int,
)
