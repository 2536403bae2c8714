/*
 * Holds one page of a headline's text, with its index and part position.
 */
package ir.mivavia.silent

data class HeadlinePage(val headline: Int, val part: Int, val parts: Int, val text: String)
