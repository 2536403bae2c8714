/*
 * Runs on the settings screen as a Runnable that applies a Result<Boolean>, so the outcome can be
 * posted from elsewhere and handled later.
 */
package ir.mivavia.silent

internal class ActivityResultRunnable(private val activity: AzanSettingsActivity, private val result: Result<Boolean>) : Runnable {
    /**
     * Does nothing once the activity is finishing or destroyed. On success it notifies AzanEngine
     * and redraws. On failure it toasts the exception message, or a fixed text when the message is
     * null.
     */
    override fun run() { if (!activity.isFinishing && !activity.isDestroyed) { if (result.isSuccess) { AzanEngine(activity).changed(); activity.render() }; result.exceptionOrNull()?.let { L.toast(activity, it.message ?: "\u0641\u0627\u06cc\u0644 \u0635\u0648\u062a\u06cc \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a") } } }
}
