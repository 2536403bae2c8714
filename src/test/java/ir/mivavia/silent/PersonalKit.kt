/*
 * Finds views in activity and dialog trees by tag, text or content description, clicks them, and
 * drains the main looper so posted work runs before the next assertion.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** View lookups shared by the personal tools' tests. */
object PersonalKit {
    /**
     * Visits the root first, then each child's subtree in order, depth-first.
     */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    fun <T : View> tagged(root: View, tag: String): T = requireNotNull(root.findViewWithTag<T>(tag)) { "no view tagged $tag" }
    fun <T : View> tagged(a: Activity, tag: String): T = tagged(a.window.decorView, tag)
    fun tap(a: Activity, tag: String) = tagged<View>(a, tag).performClick()
    fun click(root: View, label: String) {
        // Because && binds tighter than ||, any view whose content description equals label also
        // matches.
        views(root).first { it is TextView && it.text.toString() == label || it.contentDescription?.toString() == label }.performClick(); idle()
    }
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    fun dialogView(): View = dialog().window!!.decorView
    fun ok() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Polls up to 200 times, 25 ms apart (about five seconds), then fails.
     */
    fun settle(done: () -> Boolean) { repeat(200) { idle(); if (done()) return; Thread.sleep(25) }; error("timed out") }
}
