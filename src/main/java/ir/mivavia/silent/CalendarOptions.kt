/*
 * Shows the calendar settings dialog. Its toggle starts from the stored "calendar.shia" flag, and
 * two buttons open the countdown card and lunar-correction screens. The flag is saved only when
 * the positive button is pressed; the widgets are then refreshed and the changed callback runs,
 * while cancel discards the toggle.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.Intent

object CalendarOptions {
  fun show(c: Activity, changed: () -> Unit = {}) {
    val p = Store(c).prefs
    val box = Ui.column(c, 16)
    Ui.add(box, Ui.notice(c, "مناسبت‌های ۱۴۰۶ تا ۱۴۲۰ بر پایهٔ قواعد فعلی محاسبه شده‌اند؛ تاریخ‌های قمری و تعطیلی‌های جدید نیازمند تأیید سالانه‌اند.", Ui.sky))
    Ui.add(box, Ui.button(c, "تنظیمات کارت یادآور معکوس", Ui.mint) { c.startActivity(Intent(c, UpcomingActivity::class.java)) })
    // The toggle defaults to off when the preference has never been written.
    val shia = Ui.toggle(c, "تقویم شیعه", p.getBoolean("calendar.shia", false))
    Ui.add(box, shia, bottom = 0)
    Ui.add(box, Ui.text(c, "مناسبت‌های قمری شیعه کنار مناسبت‌های تقویم نمایش داده می‌شوند. تاریخ‌ها تابع اصلاح ماه قمری‌اند؛ برخی مناسبت‌ها روایت‌های متفاوت دارند.", 13f, Ui.muted))
    Ui.add(box, Ui.button(c, "اصلاح تاریخ قمری", Ui.sky) { c.startActivity(Intent(c, AppearanceActivity::class.java).putExtra("lunarOnly", true)) })
    // commit writes synchronously, so the flag is stored before Widgets.updateAll and changed run.
    GlassDialog(c).setTitle("تنظیمات تقویم").setView(box).setPositiveButton("ذخیره") { _, _ ->
      p.edit().putBoolean("calendar.shia", shia.isChecked).commit()
      Widgets.updateAll(c)
      changed()
    }.setNegativeButton("انصراف", null).show()
  }
}
