package ir.mivavia.silent

import android.view.View

// Builds the preview of the piece at index with its mode moved by delta among the compatible modes.
internal class TileCycler(
    private val piece: CalendarPiece, private val activity: CombinedEditorActivity, private val index: Int
) : Function1<Int, View?> {
    override fun invoke(delta: Int): View? {
        val modes = CalendarPiecePreview.compatible(piece.mode)
        // With one compatible mode there is nothing to cycle to.
        if (modes.size == 1) return null
        val current = modes.indexOf(piece.mode)
        // Adding the size keeps the index non-negative for a step back: at 0 of 3 with delta -1,
        // (0 - 1 + 3) % 3 = 2.
        val selectedMode = modes[(current + delta + modes.size) % modes.size]
        val selectedPiece = piece.copy(mode = selectedMode)
        val updated = activity.draft.toMutableList().apply {
            this[index] = selectedPiece
        }
        val preview = CalendarPreviewScene.create(
            activity, activity.widget, updated, activity.piecesWidth
        )
        return preview.pieces[index]
    }
}
