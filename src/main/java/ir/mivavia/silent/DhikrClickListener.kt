/*
 * Handles a tap on the counter. It records one change of +1 for the selected dhikr, then plays a
 * sound and a short vibration if each is enabled, and finally redraws the counter, the list and
 * the widgets. The target and the earlier progress are read before the change, so the feedback
 * check can compare the state before and after this tap.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.SharedPreferences
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

class DhikrClickListener internal constructor(
    private val activity: Activity,
    private val refreshList: Ref.ObjectRef<() -> Unit>,
    private val prefs: SharedPreferences,
    private val clickAudio: ShortAudio,
    private val medallion: DhikrMedallion,
    private val goal: Button,
    private val current: TextView,
    private val counter: Button,
) : View.OnClickListener {
    override fun onClick(view: View) {
                        val selected = DhikrCatalog.selected(activity)
                        val target = DhikrGoals.target(activity, selected.id)
                        val before = DhikrGoals.progress(activity, selected.id)
                        DhikrCatalog.change(activity, 1)
                        refreshList.element()
                        // No click feedback on the click that just reached the daily goal
                        if (target <= 0 || before >= target || DhikrGoals.progress(activity, selected.id) < target) {
                            if (prefs.getBoolean("dhikr.clickSound", true)) {
                                clickAudio.play("dhikr_registered")
                            }
                            if (prefs.getBoolean("dhikr.clickVibration", true)) {
                                // A null Vibrator skips the call, and any exception from vibrate
                                // is discarded, so the tap still goes on to refresh.
                                runCatching {
                                    activity.getSystemService(Vibrator::class.java)?.vibrate(
                                        VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE)
                                    )
                                }
                            }
                        }
                        DhikrCatalog.showRefresh(activity, medallion, goal, current, counter)
                        CustomWidgets.updateAll(activity)
    }
}
