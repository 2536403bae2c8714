/*
 * Holds the fixed catalogue of reminder sounds and turns a stored choice into a sound id, a
 * raw-resource URI, a notification channel or an on-screen picker. Each entry point passes ids
 * through valid, so a missing or unknown id falls back to the first entry. selected reads the
 * choice from Store preferences, and picker writes it back under the same key.
 */
package ir.mivavia.silent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner

object ReminderSounds {
    /**
     * Order matters, because the first entry is the fallback for unknown ids and picker positions
     * index straight into this list.
     */
    val all = listOf(
        ReminderSound("ding_classic","دینگ‌دانگ کلاسیک","زنگ"),
        ReminderSound("ding_glass","دینگ‌دانگ شیشه‌ای","زنگ"),
        ReminderSound("ding_soft","دینگ‌دانگ نرم","زنگ"),
        ReminderSound("ding_triple","دینگ‌دانگ سه‌نغمه","زنگ"),
        ReminderSound("tune_dawn","آهنگ سپیده","آهنگ"), ReminderSound("tune_breeze","آهنگ نسیم","آهنگ"),
        ReminderSound("tune_peace","آهنگ آرامش","آهنگ"), ReminderSound("tune_light","آهنگ روشنایی","آهنگ"),
        ReminderSound("attached_5","صدای یادآور 5","صداهای یادآور"),
        ReminderSound("attached_10","صدای یادآور 10","صداهای یادآور"),
        ReminderSound("attached_15","صدای یادآور 15","صداهای یادآور"),
        ReminderSound("attached_20","صدای یادآور 20","صداهای یادآور"),
        ReminderSound("attached_25","صدای یادآور 25","صداهای یادآور")
    )
    fun valid(id:String?) = all.firstOrNull{it.id==id}?.id ?: all.first().id
    fun selected(c:Context,key:String):String{val p=Store(c).prefs
        // For keys under "azan." the fourth dot-separated segment is read as lead minutes, so
        // "azan.a.b.10" gives 10; any other key gives null.
        val leadMinutes=when{key.startsWith("azan.")->key.split(".").getOrNull(3)?.toIntOrNull();else->null}
        // Only 5, 10, 15, 20 or 25 map to their own attached sound; null or 7 falls back to
        // attached_5.
        val mapped=if(leadMinutes in listOf(5,10,15,20,25))"attached_$leadMinutes"else"attached_5";
        // The key is read first, then reminder.sound.default, then the mapped sound; ids starting
        // with voice_ become the mapped sound.
        val raw=p.getString(key,p.getString("reminder.sound.default",mapped));return if(raw?.startsWith("voice_")==true)mapped else valid(raw)
    }
    fun uri(c:Context,id:String):Uri=Uri.parse("android.resource://${c.packageName}/raw/reminder_${valid(id)}")
    fun channel(c:Context,id:String,legacy:String,label:String,alarm:Boolean=false):String{
        // A channel's sound cannot change after creation, so each sound gets its own id, e.g.
        // "azan" with ding_soft gives "azan_sound_ding_soft"; the legacy channel's settings carry
        // over when it exists.
        val safe=valid(id);val cid="${legacy}_sound_$safe";val manager=c.getSystemService(NotificationManager::class.java);val old=manager.getNotificationChannel(legacy)
        val channel=NotificationChannel(cid,"${L.tr(c,label)} • ${L.tr(c,all.first{it.id==safe}.title)}",old?.importance?:NotificationManager.IMPORTANCE_HIGH)
        channel.setSound(uri(c,safe),AudioAttributes.Builder().setUsage(if(alarm)AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        channel.enableVibration(old?.shouldVibrate()?:true);channel.lockscreenVisibility=old?.lockscreenVisibility?:Notification.VISIBILITY_PRIVATE;manager.createNotificationChannel(channel);return cid
    }
    fun picker(parent:LinearLayout,key:String,initial:String?=null,save:Boolean=true):Spinner{
        val c=parent.context;val player=ShortAudio(c);Ui.add(parent,Ui.text(c,"صدای یادآوری",15f,Ui.ink,true))
        // The initial selection is the explicit initial id, else the saved choice, both normalised
        // by valid.
        val selector=Ui.selector(c,all.map{it.title},all.map{val word=if(it.words.isEmpty())"" else " • ${it.words}";"${it.group}$word"});selector.tag="reminder-sound-$key";selector.setSelection(all.indexOfFirst{it.id==valid(initial?:selected(c,key))});Ui.add(parent,selector)
        selector.onItemSelectedListener=object:AdapterView.OnItemSelectedListener{
            override fun onItemSelected(p:AdapterView<*>?,v:View?,position:Int,id:Long){
                // With save false nothing is written, and the caller reads the returned spinner.
                player.stop()
                if(save)Store(c).prefs.edit().putString(key,all[position].id).apply()
            }
            override fun onNothingSelected(p:AdapterView<*>?){}
        }
        LinearLayout(c).apply{addView(Ui.button(c,"پخش نمونه",Ui.sky){player.play("reminder_${all[selector.selectedItemPosition].id}")},LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));addView(Ui.button(c,"توقف",Ui.rose){player.stop()},LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));Ui.add(parent,this)}
        return selector
    }
}
