/*
 * Checks a typed address and adds it as an RSS source. It always lists the source and selects it
 * when there is room, then redraws the rows, updates the count and closes the dialog.
 */
package ir.mivavia.silent

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

class NewsSourceAddClickListener(private val activity: ToolsActivity, private val entry: EditText, private val available: MutableList<String>, private val selected: MutableList<String>, private val status: TextView, private val dialog: AlertDialog, private val rows: LinearLayout, private val sourceStatus: JSONObject) : View.OnClickListener {
    override fun onClick(it: View) {
        // Any throw, from OnlineData.url or the cap check, sets the same HTTPS error on the field
        // and keeps the dialog open.
        runCatching {
            val url=OnlineData.url(entry.text.toString().trim()).toString()
            // Caps the available list at 30. An address already listed still passes: with 30
            // entries a new address fails, but a repeated one is accepted.
            require(available.size<30||url in available){"حداکثر ۳۰ منبع در فهرست"}
            // Selection is capped at 10, so a new source added past that limit is listed but left
            // unselected.
            if(url !in available) available.add(url); if(selected.size<10&&url !in selected) selected.add(url)
            ToolsActivity.newsSourcesPopulate(rows,available,activity,selected,sourceStatus,status,""); status.text="${L.num(activity,selected.size)} از ۱۰ منبع انتخاب شده"
            dialog.dismiss()
        }.onFailure{entry.error="نشانی معتبر HTTPS وارد کنید"}
    }
}
