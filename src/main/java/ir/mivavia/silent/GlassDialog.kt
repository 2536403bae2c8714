package ir.mivavia.silent

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.ViewTreeObserver

/** AlertDialog builder that translates its texts and, once created, styles the dialog
 *  window and decorates it after every layout pass. */
class GlassDialog(private val c: Context) : AlertDialog.Builder(c) {
    /**
     * Only the CharSequence overloads are overridden; each text passes through L.tr before the
     * builder stores it.
     */
    override fun setTitle(value: CharSequence?): AlertDialog.Builder = super.setTitle(L.tr(c, value))
    override fun setMessage(value: CharSequence?): AlertDialog.Builder = super.setMessage(L.tr(c, value))
    override fun setPositiveButton(value: CharSequence?, listener: DialogInterface.OnClickListener?): AlertDialog.Builder =
        super.setPositiveButton(L.tr(c, value), listener)
    override fun setNegativeButton(value: CharSequence?, listener: DialogInterface.OnClickListener?): AlertDialog.Builder =
        super.setNegativeButton(L.tr(c, value), listener)
    override fun setNeutralButton(value: CharSequence?, listener: DialogInterface.OnClickListener?): AlertDialog.Builder =
        super.setNeutralButton(L.tr(c, value), listener)
    override fun create(): AlertDialog {
        val dialog = super.create()
        // Themed window surface in dark mode
        if (Ui.dark) dialog.window?.setBackgroundDrawable(SoftSurface(c, Ui.sky, 22))
        // Re-decorates the current decor view after each layout pass
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            // Re-reads the decor view on each pass, so decoration also reaches views added after
            // creation, such as buttons.
            override fun onGlobalLayout() {
                dialog.window?.decorView?.let { L.decorate(it) }
            }
        }
        dialog.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
        return dialog
    }
}
