package ir.mivavia.silent

/**
 * A selectable reminder tone.
 */
data class ReminderSound(
    val id: String,
    val title: String,
    val group: String,
    val words: String = ""
)
