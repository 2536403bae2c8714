/*
 * Copies a formatted date to the system clipboard when invoked and confirms the copy with a toast.
 */
package ir.mivavia.silent

import android.content.ClipData
import android.content.ClipboardManager
import java.time.LocalDate

internal class CopyDateAction(
    private val activity: ToolsActivity,
    private val label: String,
    private val day: LocalDate,
    private val kind: String,
    private val data: CalendarData,
) : () -> Unit {
    override fun invoke() {
        // The clip text comes from Presentation.date, using the stored kind, the activity's
        // language code and the lunar adjustment.
        activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(
            ClipData.newPlainText(label, Presentation.date(day, kind, true, L.code(activity), data.lunarAdjust()))
        )
        L.toast(activity, "تاریخ کپی شد")
    }
}
