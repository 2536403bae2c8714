/*
 * Reader that returns a fresh, empty JSONObject on every call.
 */
package ir.mivavia.silent

import org.json.JSONObject

internal object NewItemReader : () -> JSONObject {
    override fun invoke(): JSONObject = JSONObject()
}
