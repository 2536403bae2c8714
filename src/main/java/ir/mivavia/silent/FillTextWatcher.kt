/*
 * Reruns whatever function the fill box holds after each edit, reading the box at call time so a
 * later reassignment takes effect.
 */
package ir.mivavia.silent

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class FillTextWatcher(private val fill: Ref.ObjectRef<() -> Unit>) : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit; override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit; override fun afterTextChanged(s: Editable?) = fill.element() }
