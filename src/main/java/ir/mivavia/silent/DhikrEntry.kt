/*
 * Holds one dhikr's id, title and text, plus a custom flag defaulting to false.
 */
package ir.mivavia.silent

data class DhikrEntry(val id: String, val title: String, val text: String, val custom: Boolean = false)
