/*
 * Runs the work, catches any throw into a Result and hands it to OnlineResultRunnable on the UI
 * thread.
 */
package ir.mivavia.silent

class OnlineWorkRunnable(private val work: () -> String, private val activity: ToolsActivity) : Runnable {
    override fun run() { val result=runCatching{work()}; activity.runOnUiThread(OnlineResultRunnable(activity, result)) }
}
