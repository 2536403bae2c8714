/*
 * Builds a reminder-settings screen as one scrolling column. It rebuilds the screen from scratch
 * in both onCreate and onResume, so a fresh launch renders twice, and status text picks up
 * permissions changed in Settings. Controls write shared preferences directly through Store, and
 * they open other screens or system Settings pages through external, which catches launch
 * failures. Some options depend on the SDK level: full-screen-intent access from 34, exact-alarm
 * access from 31, and a runtime notification-permission request from 33.
 */
package ir.mivavia.silent

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.ScrollView

class ReminderSettingsActivity : LocalActivity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        render()
    }

    override fun onResume() {
        super.onResume()
        // Rebuild so the permission status lines reflect changes made in Settings.
        render()
    }

    /**
     * Starts the given intent; any exception from startActivity, such as no activity handling it
     * on this device, becomes a toast instead of a crash.
     */
    private fun external(i: Intent) {
        try {
            startActivity(i)
        } catch (e: Exception) {
            L.toast(this, "این صفحه در گوشی در دسترس نیست")
        }
    }

    /**
     * Creates every view anew on each call: box holds all controls inside a ScrollView inside
     * root, and preferences and permission checks are read again each time.
     */
    private fun render() {
        val root = Ui.column(this)
        val box = Ui.column(this, 20)
        val scroll = ScrollView(this)
        scroll.addView(box)
        root.addView(scroll)
        Ui.shell(this, root)
        Ui.add(box, DesignV5.header(this, "تنظیمات یادآوری"))

        ReminderSounds.picker(box, "reminder.sound.default")
        ReminderAlarm.accessUi(box)
        Ui.add(
            box,
            Ui.text(this, AlarmScreen.ready(this), 15f, Ui.accent, true)
        )
        Ui.add(
            box,
            Ui.button(this, "متن‌های یادآوری قبل از اذان", Ui.sky) {
                startActivity(Intent(this, ReminderTextsActivity::class.java))
            }
        )

        // When reminder.lockScreen has never been saved, the toggle starts checked.
        val prefs = Store(this).prefs
        val lockToggle = Ui.toggle(
            this,
            "نمایش یادآور روی صفحهٔ قفل",
            prefs.getBoolean("reminder.lockScreen", true)
        )
        Ui.add(box, lockToggle)
        // commit writes synchronously. Turning the toggle on also calls
        // LockReminderSettings.channel, while turning it off only stores false.
        lockToggle.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("reminder.lockScreen", checked).commit()
            if (checked) LockReminderSettings.channel(this)
        }
        Ui.add(
            box,
            Ui.notice(
                this,
                "با روشن بودن این گزینه، عنوان یادآور روی قفل دیده می‌شود. " +
                    "نمایش تمام‌صفحه به اجازهٔ اندروید و تنظیمات اعلان گوشی بستگی دارد.",
                Ui.sky
            )
        )

        // The status line is evaluated only while rendering, so it changes only when onResume
        // rebuilds the screen after a return from Settings.
        val lockStatus = Ui.text(
            this,
            if (LockReminderSettings.allowed(this)) {
                "✓ مجوز نمایش تمام‌صفحه فعال است"
            } else {
                "مجوز نمایش تمام‌صفحه خاموش است"
            },
            15f,
            Ui.accent,
            true
        )
        Ui.add(box, lockStatus)
        // ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT exists only from API 34, so older versions get
        // no button for it.
        if (Build.VERSION.SDK_INT >= 34) {
            Ui.add(
                box,
                Ui.button(
                    this,
                    "اجازهٔ نمایش تمام‌صفحه",
                    Ui.sky
                ) {
                    external(
                        Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:$packageName")
                        )
                    )
                }
            )
        }
        Ui.add(
            box,
            Ui.button(
                this,
                "اعلان و نمایش روی صفحهٔ قفل",
                Ui.mint
            ) {
                // Runs before the permission check, so it happens on every tap whether or not
                // notifications are allowed.
                LockReminderSettings.channel(this)
                // From API 33, notifications need a runtime grant. If it is missing, the system
                // dialog is requested with request code 63. Channel settings open only when the
                // permission is already held or not required.
                if (Build.VERSION.SDK_INT >= 33 &&
                    checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                        63
                    )
                } else {
                    AlarmScreen.channelSettings(this)
                }
            }
        )
        // ACTION_REQUEST_SCHEDULE_EXACT_ALARM is available from API 31, so the button is added
        // only there.
        if (Build.VERSION.SDK_INT >= 31) {
            Ui.add(
                box,
                Ui.button(
                    this,
                    "اجازهٔ زمان‌بندی دقیق",
                    Ui.sky
                ) {
                    external(
                        Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:$packageName")
                        )
                    )
                }
            )
        }
        Ui.add(
            box,
            Ui.text(
                this,
                "تعویق دلخواه تا ۲۴ ساعت برای هر بار انتخاب؛ " +
                    "ساعت اصلی تکرار ثابت می‌ماند.",
                14f,
                Ui.muted
            )
        )

        // Saves a test reminder due 15 seconds from now.
        Ui.add(
            box,
            Ui.button(
                this,
                "آزمایش یادآور در ۱۵ ثانیه",
                Ui.lavender
            ) {
                try {
                    // Every test reminder uses the fixed id lock-test, repeat "none" and the
                    // calendar's zone id. Its due time is wall-clock now plus 15,000 ms, so a tap
                    // at 12:00:00 gives 12:00:15.
                    Reminders(this).save(
                        Reminder(
                            "lock-test",
                            "یادآور آزمایشی آسان",
                            System.currentTimeMillis() + 15_000L,
                            "none",
                            CalendarData(this).zone().id
                        )
                    )
                    L.toast(
                        this,
                        "یادآور آزمایشی ثبت شد؛ اکنون می‌توانید صفحه را قفل کنید."
                    )
                } catch (e: Exception) {
                    // Shows the exception's own message, or a generic text when that message is
                    // null.
                    L.toast(this, e.message ?: "ثبت یادآور انجام نشد")
                }
            }
        )
    }

}
