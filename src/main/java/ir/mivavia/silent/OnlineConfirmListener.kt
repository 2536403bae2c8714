/*
 * After the user agrees, stores consent under "online.<feature>" and schedules refresh when the
 * feature is news. It then runs the work through activity.online.
 */
package ir.mivavia.silent

import android.content.DialogInterface

class OnlineConfirmListener(private val activity: ToolsActivity, private val feature: String, private val work: () -> String) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) { activity.p.edit().putBoolean("online.$feature",true).commit(); if(feature=="news")runCatching{NewsRefresh.schedule(activity)}; activity.online(feature,work) }
}
