/*
 * Runs as a no-argument callback. The piece key travels both as clip text and as local state, and
 * the row itself serves as the drag shadow.
 */
package ir.mivavia.silent

import android.content.ClipData
import android.view.View
import android.widget.LinearLayout

// Starts dragging the row, carrying the piece key.
internal class DragStarter(
    private val line: LinearLayout, private val piece: CalendarPiece
) : Function0<Unit> {
    override fun invoke() {
        line.startDragAndDrop(
            ClipData.newPlainText("asa-calendar-piece", piece.key),
            View.DragShadowBuilder(line),
            piece.key,
            0
        )
    }
}
