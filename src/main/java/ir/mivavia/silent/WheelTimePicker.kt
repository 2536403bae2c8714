/*
 * Shows a dialog with hour and minute wheels and passes the chosen pair to the selected callback.
 * The positive button's listener is set inside the show listener, because the button only exists
 * once the dialog is shown. That listener calls selected before it dismisses the dialog.
 */
package ir.mivavia.silent

import android.app.AlertDialog
import android.content.Context

object WheelTimePicker {
    fun show(c: Context, hour: Int, minute: Int, duration: Boolean = false, selected: (Int, Int) -> Unit) {
        val root = Ui.column(c, 18)
        Ui.add(root, Ui.text(c,
            if (duration) "مدت سایلنت" else "انتخاب ساعت",
            20f, Ui.ink, true), top = 0)
        val wheels = TimeWheels(c, hour, minute, duration)
        Ui.add(root, wheels.view)
        val error = Ui.text(c, "", 13f, -4901807)
        Ui.add(root, error, top = 4)
        val dialog = GlassDialog(c)
            .setView(root)
            .setPositiveButton("تأیید", null)
            .setNegativeButton("انصراف", null)
            .create()
        // Replace the positive button's click handling so an invalid duration keeps the dialog open
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // In duration mode, 0:00 writes the message to the error text and returns early,
                // so the dialog stays open for another choice.
                if (duration && wheels.hour() * 60 + wheels.minute() == 0) {
                    error.text = L.tr(
                        c,
                        "زمان باید بین ۱ تا ۱۰۰۸۰ دقیقه باشد",
                    )
                    return@setOnClickListener
                }
                selected(wheels.hour(), wheels.minute())
                dialog.dismiss()
            }
        }
        dialog.show()
    }
}
