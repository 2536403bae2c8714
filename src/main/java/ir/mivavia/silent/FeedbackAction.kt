/*
 * Opens a dialog with two switches, one for the click sound and one for the click vibration. Each
 * switch starts from its stored value and is on by default.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.SharedPreferences

class FeedbackAction internal constructor(
    private val activity: Activity,
    private val prefs: SharedPreferences,
) : () -> Unit {
    override fun invoke() {
                val wrap = Ui.column(activity, 16)
                val sound = Ui.toggle(activity, "صدای ثبت ذکر", prefs.getBoolean("dhikr.clickSound", true))
                Ui.add(wrap, sound)
                val vibrate = Ui.toggle(activity, "لرزش ثبت ذکر", prefs.getBoolean("dhikr.clickVibration", true))
                Ui.add(wrap, vibrate)
                Ui.add(wrap, Ui.text(activity, "بلندی صدا با ولوم رسانه\u0654 گوشی تنظیم می\u200cشود.", 13f, Ui.muted))
                // The switches are passed to SaveFeedbackListener, which reads them only when the
                // positive button is pressed, so cancelling stores nothing.
                GlassDialog(activity).setTitle("بازخورد ذکر").setView(wrap).setPositiveButton("ذخیره", SaveFeedbackListener(prefs, sound, vibrate)).setNegativeButton("انصراف", null).show()
    }
}
