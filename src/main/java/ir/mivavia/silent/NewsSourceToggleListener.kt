/*
 * Keeps the selected list in step with one source's switch, capped at 10, and rewrites the count
 * text.
 */
package ir.mivavia.silent

import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

class NewsSourceToggleListener(private val selected: MutableList<String>, private val url: String, private val toggle: Switch, private val activity: ToolsActivity, private val status: TextView) : CompoundButton.OnCheckedChangeListener {
    /**
     * At the cap, turning a switch on sets it back off. That fires this listener again with on
     * false, and its remove does nothing because the address was never added.
     */
    override fun onCheckedChanged(button: CompoundButton, on: Boolean) { if(on&&url !in selected){if(selected.size<10)selected.add(url)else{toggle.isChecked=false;L.toast(activity,"حداکثر ۱۰ منبع انتخاب کنید")}}else if(!on)selected.remove(url); status.text="${L.num(activity,selected.size)} از ۱۰ منبع انتخاب شده" }
}
