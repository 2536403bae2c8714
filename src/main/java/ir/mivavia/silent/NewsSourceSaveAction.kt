/*
 * Saves the selected and available lists as newline-joined strings, then schedules news refresh,
 * updates widgets and closes the screen. An empty selection is refused.
 */
package ir.mivavia.silent

class NewsSourceSaveAction(private val selected: MutableList<String>, private val activity: ToolsActivity, private val available: MutableList<String>) : () -> Unit {
    override fun invoke() {
        if(selected.isEmpty()){L.toast(activity,"حداقل یک منبع انتخاب کنید");return}
        activity.p.edit().putString("news.feeds",selected.joinToString("\n")).putString("news.available",available.joinToString("\n")).commit()
        // A scheduling failure is ignored, so the save still finishes.
        runCatching{NewsRefresh.schedule(activity)}
        Widgets.updateAll(activity);L.toast(activity,"منابع ذخیره شدند");activity.finish()
    }
}
