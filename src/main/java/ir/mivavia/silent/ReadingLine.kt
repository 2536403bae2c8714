/*
 * Immutable record of one numbered text line with its note and trailing text; the other fields
 * default to empty, zero or false.
 */
package ir.mivavia.silent

data class ReadingLine(
    val text: String,
    val number: Int,
    val note: String,
    val after: String,
    val translation: String = "",
    val surah: Int = 0,
    val afterTranslation: String = "",
    val translationCredit: String = "",
    val prose: Boolean = false,
    val links: List<String> = emptyList(),
)
