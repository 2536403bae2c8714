/*
 * Builds a settings screen for the date notification, keeping every choice in shared preferences
 * under "statusDate." keys. render reads those keys, shows a preview of today's icon and formatted
 * date, and wires toggles and buttons that write a key and then call changed. changed clears the
 * stored dismissal, calls StatusDate.refresh with true and redraws. onResume and the permission
 * result also refresh and redraw. On API 33 and up, notification permission is requested with code
 * 85 before the screen turns on the notification or opens the system settings page.
 */
package ir.mivavia.silent

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.ScrollView

class StatusDateActivity : LocalActivity() {
    override fun onCreate(state: Bundle?) { super.onCreate(state); render() }
    override fun onResume() { super.onResume(); StatusDate.refresh(this); render() }
    private fun render() {
        // Each call builds a new root and box and passes the root to Ui.shell, so render can run
        // again after every change.
        val root = Ui.column(this); val box = Ui.column(this,20); root.addView(ScrollView(this).apply{addView(box)}); Ui.shell(this,root)
        Ui.add(box,Ui.text(this,"تاریخ در نوار وضعیت",26f,Ui.ink,true))
        val p=Store(this).prefs
        val enabled=Ui.toggle(this,"نمایش روز کنار اعلان‌های گوشی",p.getBoolean("statusDate.enabled",false)); Ui.add(box,enabled)
        // The enabled flag is saved before the permission request, so it stays on even if the user
        // denies permission. Code 85 is matched in onRequestPermissionsResult.
        enabled.setOnCheckedChangeListener{_,v->p.edit().putBoolean("statusDate.enabled",v).commit();changed(); if(v&&Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS),85)}
        Ui.add(box,Ui.notice(this,"شمارهٔ روز در نوار بالا و تاریخ، شهر و اوقات شرعی در اعلان دیده می‌شود. اعلان را باز کنید تا همهٔ زمان‌ها دیده شوند. اندازه و جای آیکون را اندروید تعیین می‌کند.",Ui.sky))
        val priority=Ui.card(this,Ui.mint); Ui.add(priority,Ui.text(this,"جایگاه اعلان تقویم",18f,Ui.accent,true),bottom=0)
        Ui.add(priority,Ui.text(this,StatusDate.priorityStatus(this),15f,Ui.ink,true).apply{tag="status-date-priority"})
        Ui.add(priority,Ui.text(this,"برای دیده‌شدن بهتر، در تنظیمات گوشی اعلان تقویم را فعال و اهمیت آن را بالا قرار دهید، اگر این گزینه موجود است. انتخاب‌های قبلی شما در گوشی حفظ می‌شوند.",13f,Ui.muted))
        Ui.add(priority,Ui.button(this,"بررسی اولویت در تنظیمات گوشی",Ui.sky){openNotificationSettings()}.apply{tag="status-date-channel-settings"})
        Ui.add(priority,Ui.text(this,"آسا اعلان را ماندگار و با اولویت بالا درخواست می‌کند، اما سنجاق‌کردن آن بالاتر از اعلان‌های همهٔ برنامه‌ها در اختیار اندروید و رابط گوشی است.",13f,Ui.muted)); Ui.add(box,priority)
        // The preview uses today's date from CalendarData, turned into an icon by StatusDate.day
        // and StatusDate.icon and tinted with Ui.accent.
        val card=Ui.card(this,Ui.lavender); val date=CalendarData(this).today(); Ui.add(card,ImageView(this).apply{setImageBitmap(StatusDate.icon(context,StatusDate.day(context,date)));setColorFilter(Ui.accent)},80)
        Ui.add(card,Ui.text(this,Presentation.orderedDate(Presentation.date(date,StatusDate.kind(this),p.getBoolean("statusDate.words",false),L.code(this),CalendarData(this).lunarAdjust())),24f,Ui.accent,true).apply{gravity=Gravity.CENTER});Ui.add(box,card)
        Ui.add(box, Ui.toggle(this,"دایره دور روز؛ با خاموش‌کردن، عدد درشت‌تر می‌شود",p.getBoolean("statusDate.circle",true)).apply{setOnCheckedChangeListener{_,v->p.edit().putBoolean("statusDate.circle",v).commit();changed()}})
        // Each calendar kind gets a button, and the one whose key equals StatusDate.kind is
        // prefixed with a check mark. For example, if kind returns "lunar", only the third button
        // shows ✓.
        listOf("solar" to "شمسی","gregorian" to "میلادی","lunar" to "قمری").forEach{(k,l)-> Ui.add(box, Ui.button(this,(if(StatusDate.kind(this)==k)"✓ " else "")+L.tr(this,l),Ui.sky){p.edit().putString("statusDate.kind",k).commit();changed()})}
        Ui.add(box, Ui.toggle(this,"نمایش نام ماه در تاریخ کامل",p.getBoolean("statusDate.words",false)).apply{setOnCheckedChangeListener{_,v->p.edit().putBoolean("statusDate.words",v).commit();changed()}})
        // Sets enabled back to true. Because changed removes statusDate.dismissed, a notification
        // the user dismissed can show again.
        Ui.add(box, Ui.button(this,"بازگرداندن اعلان تاریخ",Ui.mint){p.edit().putBoolean("statusDate.enabled",true).commit();changed()})
        Ui.add(box, Ui.text(this,"بدون صدا و سرویس دائمی؛ تاریخ با منطقهٔ زمانی انتخاب‌شدهٔ تقویم هماهنگ است.",13f,Ui.muted))
    }
    /**
     * commit writes synchronously, so the removed dismissal key is stored before refresh runs.
     */
    fun changed(){Store(this).prefs.edit().remove("statusDate.dismissed").commit();StatusDate.refresh(this,true);render()}
    private fun openNotificationSettings(){
        StatusDate.channel(this)
        try {
            // If permission is missing on API 33 and up, the button asks for it instead of opening
            // settings. An exception from either call is caught and shown as a toast.
            if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS),85)
            else startActivity(AndroidCompat.notificationSettings(this,"status_date_v3"))
        } catch (e: Exception) { L.toast(this,"این صفحه در گوشی در دسترس نیست") }
    }
    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code,permissions,results)
        // Refreshes and redraws whatever the results array holds, so the priority text matches the
        // new permission state.
        if(code==85){StatusDate.refresh(this,true);render()}
    }
}
