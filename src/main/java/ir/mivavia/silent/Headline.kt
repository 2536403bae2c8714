/*
 * Plain value holding one headline's title, link, source and date.
 */
package ir.mivavia.silent

data class Headline(
    val title: String,
    val link: String,
    val source: String,
    val date: String
)
