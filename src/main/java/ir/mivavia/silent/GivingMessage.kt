/*
 * Holds one message: id, text, Arabic text, reference and source.
 */
package ir.mivavia.silent

data class GivingMessage(val id: String, val text: String, val arabic: String, val reference: String, val source: String)
