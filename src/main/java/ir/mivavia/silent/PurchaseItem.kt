/*
 * A checklist text entry whose id defaults to a fresh random UUID string.
 */
package ir.mivavia.silent

import java.util.UUID

data class PurchaseItem(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val checked: Boolean = false
)
