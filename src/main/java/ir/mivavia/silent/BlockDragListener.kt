/*
 * Handles drags in the calendar's block-reorder feature: it accepts only drags whose local state
 * is a String key found in blocks. While a drag is over the target view, it dims that view. A drop
 * moves the dragged key in the stored block order, saves the order and calls activity.render to
 * redraw.
 */
package ir.mivavia.silent

import android.view.DragEvent
import android.view.View

/**
 * Drag-handling for the calendar's block-reorder feature. Reads and writes the
 * calendar block-order list in SharedPreferences and re-renders when a drop
 * moves a block.
 */

internal class BlockDragListener(
    private val blocks: Map<String, View>,
    private val activity: CalendarActivity,
    private val key: String,
    private val prefs: android.content.SharedPreferences
) : View.OnDragListener {
    override fun onDrag(view: View, e: DragEvent): Boolean = when (e.action) {
        // Returning false here turns this view down for the whole drag, so it gets no further
        // events for it; a null or unknown local state is never accepted.
        DragEvent.ACTION_DRAG_STARTED -> e.localState is String && e.localState in blocks
        DragEvent.ACTION_DRAG_ENTERED -> {
            view.alpha = .6f
            true
        }
        DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> {
            view.alpha = 1f
            true
        }
        DragEvent.ACTION_DROP -> {
            val order =
                BlockOrder.read(activity, "calendar.blockOrder", BlockOrder.calendar).toMutableList()
            val moving = e.localState as? String
            // A null or unlisted dragged key is skipped, and so is a drop onto the block itself.
            if (moving in order && moving != key) {
                // The arguments are evaluated left to right, so the target index is taken before
                // the removal. With [a,b,c,d], dropping a on c gives [b,c,a,d], but dropping d on
                // b gives [a,d,b,c].
                order.add(order.indexOf(key), order.removeAt(order.indexOf(moving)))
                // commit writes the order synchronously, before render runs.
                prefs.edit().putString("calendar.blockOrder", order.joinToString(",")).commit()
                activity.render()
            }
            true
        }
        else -> true
    }
}
