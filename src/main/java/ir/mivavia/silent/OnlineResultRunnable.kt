/*
 * On the UI thread, re-renders and toasts the result text or the error message, but only while the
 * activity is resumed and alive.
 */
package ir.mivavia.silent

class OnlineResultRunnable(private val activity: ToolsActivity, private val result: Result<String>) : Runnable {
    override fun run() { if(!activity.isFinishing&&!activity.isDestroyed&&activity.resumed){activity.render(); L.toast(activity,result.getOrElse{it.message?:"دریافت انجام نشد"}); Widgets.updateAll(activity)} }
}
