/*
 * No-argument callback that empties the sample layout, then refills it with each slice
 * CalendarPreviewScene builds, at match-parent width (-1) and the slice's own height.
 */
package ir.mivavia.silent

import android.widget.LinearLayout

// Rebuilds the sample preview from the given pieces.
internal class SampleRefresher(
    private val sample: LinearLayout, private val activity: CombinedEditorActivity, private val pieces: List<CalendarPiece>
) : Function0<Unit> {
    override fun invoke() {
        sample.removeAllViews()
        CalendarPreviewScene.create(
            activity, activity.widget, pieces, 228
        ).pieces.forEach { sample.addView(it, LinearLayout.LayoutParams(-1, it.sliceHeight)) }
    }
}
