/*
 * Sets up the reminder notification channels, starts and stops reminder audio through
 * ReminderAudioService, and adds permission buttons to a settings layout. play guards the service
 * start with a partial wake lock kept in one shared field, so each new play releases the previous
 * lock. stop saves the key to preferences and also tells any live service instance to cancel it.
 */
package ir.mivavia.silent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.widget.LinearLayout

object ReminderAlarm {
    const val CHANNEL="reminder_audible_v4"
    const val PLAYING="reminder_playing_v4"
    private var startup:PowerManager.WakeLock?=null
    /**
     * Sound is turned off on both channels, so neither plays a notification sound of its own. Do
     * Not Disturb bypass is requested only when policy access is already granted.
     */
    fun channel(c:Context):String{val nm=c.getSystemService(NotificationManager::class.java); nm.createNotificationChannel(NotificationChannel(CHANNEL,L.tr(c,"هشدار یادآوری"),NotificationManager.IMPORTANCE_HIGH).apply{setSound(null,null);enableVibration(true);lockscreenVisibility=Notification.VISIBILITY_PUBLIC;if(nm.isNotificationPolicyAccessGranted)setBypassDnd(true)}); nm.createNotificationChannel(NotificationChannel(PLAYING,L.tr(c,"پخش صدای یادآوری"),NotificationManager.IMPORTANCE_LOW).apply{setSound(null,null);enableVibration(false)}); return CHANNEL}
    /**
     * The lock is not reference-counted, so one release frees it, and the 15-second timeout frees
     * it if nothing else does. On any failure the lock is released, the error is logged and an
     * error message is saved.
     */
    fun play(c:Context,key:String,sound:String,title:String,expires:Long){try{startup?.takeIf{it.isHeld}?.release();startup=c.getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"ASA:ReminderStartup").apply{setReferenceCounted(false);acquire(15_000L)};AndroidCompat.startService(c,Intent(c,ReminderAudioService::class.java).putExtra("key",key).putExtra("sound",sound).putExtra("title",title).putExtra("expires",expires))}catch(e:Exception){releaseStartup();Diagnostics.record(c,"پخش یادآور",e);Store(c).prefs.edit().putString("reminder.audio.error","صدای یادآور شروع نشد؛ مجوز هشدار دقیق و اجرای پس‌زمینه را بررسی کنید.").apply()}}
    fun releaseStartup(){startup?.takeIf{it.isHeld}?.release();startup=null}
    /**
     * The key is appended and only the last 40 entries are kept. commit writes synchronously
     * before the live service is told to cancel.
     */
    fun stop(c:Context,key:String){Store(c).prefs.edit().putStringSet("reminder.audio.cancelled",Store(c).prefs.getStringSet("reminder.audio.cancelled",emptySet())!!.toList().plus(key).takeLast(40).toSet()).commit();ReminderAudioService.instance?.cancel(key)}
    /**
     * Every key shares request code 0, but the per-key data URI keeps the PendingIntents distinct,
     * so FLAG_UPDATE_CURRENT does not overwrite another key's extras.
     */
    fun stopPending(c:Context,key:String):PendingIntent=PendingIntent.getBroadcast(c,0,Intent(c,ReminderAudioReceiver::class.java).setAction("STOP").setData(Uri.parse("asa://reminder-sound/$key")).putExtra("key",key),PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * If a settings screen fails to open, the first button shows a toast and the second falls back
     * to sound settings.
     */
    fun accessUi(parent:LinearLayout){val c=parent.context; Ui.add(parent,Ui.notice(c,"صدای یادآورها حتی در حالت سایلنت، طی ۸ ثانیه از آرام تا سقف ۶۰٪ صدای هشدار بالا می‌رود؛ پس از پخش، ولوم قبلی بازمی‌گردد. در «مزاحم نشوید»، اجازهٔ زنگ هشدار را روشن کنید.",Ui.sky))
        Ui.add(parent,Ui.button(c,"اجازهٔ مزاحم نشوید",Ui.sky){try{c.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))}catch(e:Throwable){L.toast(c,"این صفحه در گوشی در دسترس نیست")}})
        // The zen-mode priority screen has no public constant; fall back to sound settings when it is missing
        Ui.add(parent,Ui.button(c,"تنظیمات مزاحم نشوید و زنگ هشدار",Ui.sky){try{c.startActivity(Intent("android.settings.ZEN_MODE_PRIORITY_SETTINGS"))}catch(_:Throwable){runCatching{c.startActivity(Intent(Settings.ACTION_SOUND_SETTINGS))}}})}
}
