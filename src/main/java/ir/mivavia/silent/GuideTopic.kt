package ir.mivavia.silent

/**
 * Key selects the guide illustration; picture supplies fallback labels.
 */
data class GuideTopic(
    val key: String,
    val title: String,
    val icon: String,
    val example: String,
    val picture: List<String>,
    val steps: List<String>
)
