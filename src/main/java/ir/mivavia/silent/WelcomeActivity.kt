/*
 * Runs a five-slide onboarding flow (steps 0 to 4) and rebuilds the entire screen through render
 * whenever the slide changes, the activity resumes or a permission dialog returns. move changes
 * the slide and saves it to preferences. done marks onboarding finished, clears the saved slide,
 * opens CalendarActivity on a first run and then closes the screen. Slides 2 and 3 carry
 * permission buttons whose labels show the current system status, so every re-render refreshes
 * them. When started with the replay extra, nothing is written to preferences and finishing only
 * closes the screen.
 */
package ir.mivavia.silent

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

/**
 * Optional, resumable onboarding that introduces decisions and permissions.
 */
class WelcomeActivity : LocalActivity() {
    /**
     * Index of the visible slide; every assignment clamps it to 0..4, so titles[step] and the when
     * branches always match a slide.
     */
    private var step = 0
    /**
     * Set from the intent's replay extra; it suppresses preference writes in move and done and the
     * calendar launch in done.
     */
    private var replay = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        replay = intent.getBooleanExtra("replay", false)
        // Saved instance state takes priority, so a rotation keeps the slide; otherwise a replay
        // starts at 0 and a first run resumes from the stored slide, e.g. a user who left on slide
        // 3 reopens on slide 3.
        step = if (state != null) state.getInt("step")
        else if (replay) 0 else Store(this).prefs.getInt("guide.welcome.step", 0)
        // Guards against out-of-range saved values, e.g. a stored 7 becomes 4 and a stored -1
        // becomes 0.
        step = step.coerceIn(0, 4)
        render()
    }

    override fun onResume() {
        super.onResume()
        // Recompute permission status and labels after returning from Settings.
        render()
    }

    @Deprecated("Legacy back compatibility")
    override fun onBackPressed() {
        // Back moves one slide earlier; on the first slide it acts like skip and runs done.
        if (step > 0) move(step - 1) else done()
    }

    override fun onSaveInstanceState(out: Bundle) {
        // Restored in onCreate ahead of the preference value, so recreation keeps the exact slide
        // even during a replay.
        out.putInt("step", step)
        super.onSaveInstanceState(out)
    }

    private fun move(value: Int) {
        step = value.coerceIn(0, 4)
        // Written with apply, which is asynchronous; a replay leaves the stored progress of the
        // first run unchanged.
        if (!replay) Store(this).prefs.edit().putInt("guide.welcome.step", step).apply()
        render()
    }

    private fun done() {
        // Skip, back on slide 0 and the final button all end here, so leaving early also counts as
        // finished.
        if (!replay) {
            // Committed synchronously before the calendar is launched.
            Store(this).prefs.edit()
                .putBoolean("guide.welcome.done", true)
                .remove("guide.welcome.step")
                .commit()
        }
        // A replay returns to whichever screen opened it instead of starting the calendar.
        if (!replay) startActivity(Intent(this, CalendarActivity::class.java))
        finish()
    }

    private fun external(i: Intent) {
        // Some devices do not provide certain settings screens, so a failed launch shows a toast
        // instead of crashing.
        try { startActivity(i) }
        catch (e: Exception) { L.toast(this, "این صفحه در گوشی در دسترس نیست") }
    }

    private fun render() {
        // Record the current slide in the intent.
        intent.putExtra("tool", "welcome-${step}")
        // A new view tree is built on every call, which lets render run repeatedly without
        // tracking earlier views.
        val root = Ui.column(this, 16)
        val box = Ui.column(this)
        // Height 0 with weight 1 makes the scroll area take the leftover space, so the action
        // buttons stay at the bottom below the scrolling content.
        root.addView(android.widget.ScrollView(this).also { it.addView(box) },
            android.widget.LinearLayout.LayoutParams(-1, 0, 1f))
        Ui.shell(this, root)
        Ui.add(box, Ui.brand(this), b = 0)
        val progress = Ui.text(this,
            "راه‌اندازی آسا • ${L.num(this, step + 1)} / ${L.num(this, 5)}",
            14f, Ui.accent, true)
        progress.tag = "welcome-progress"
        Ui.add(box, progress)
        val bar = android.widget.ProgressBar(this, null,
            android.R.attr.progressBarStyleHorizontal)
        // The bar is one-based, like the label: step 0 shows 1 of 5 and step 4 shows 5 of 5.
        bar.max = 5; bar.progress = step + 1
        bar.progressTintList = ColorStateList.valueOf(Ui.accent)
        bar.contentDescription = "${L.num(bar.context, step + 1)} / ${L.num(bar.context, 5)}"
        Ui.add(box, bar, a = 6)

        // Exactly five titles, one for each value of step.
        val titles = listOf("به آسا خوش آمدید", "شهر و اوقات شرعی",
            "اذان و یادآوری", "ویجت و سایلنت", "آمادهٔ شروع هستید")
        val title = Ui.text(this, titles[step], 26f, Ui.ink, true)
        title.tag = "welcome-title"
        Ui.add(box, title)

        when (step) {
            0 -> {
                Ui.add(box, Ui.notice(this,
                    "در چند قدم، امکانات مورد نیازتان را بشناسید و تنظیم کنید. همهٔ مرحله‌ها اختیاری‌اند؛ هر زمان از تنظیمات می‌توانید راهنما را دوباره باز کنید.",
                    Ui.mint))
                // first throws if HelpGuide.topics has no entry with this key, so the topic keys
                // used on each slide must exist.
                val layout = HelpGuide.topics.first { it.key == "layout" }
                Ui.add(box, GuideIllustrations.view(this, layout))
                Ui.add(box, Ui.button(this,
                    "راهنمای تصویری همهٔ امکانات", Ui.sky) {
                    startActivity(Intent(this, HelpActivity::class.java))
                })
            }
            1 -> {
                val city = Ui.notice(this,
                    "شهر فعلی: ${CalendarData(this).place().name}", Ui.mint)
                city.tag = "welcome-city"
                Ui.add(box, city)
                Ui.add(box, Ui.text(this, "برای اوقات شرعی درست، شهر و منطقهٔ زمانی را بررسی کنید. انتخاب دستی به اجازهٔ مکان نیاز ندارد. تغییر خودکار شهر را فقط اگر می‌خواهید جداگانه فعال کنید."))
                Ui.add(box, Ui.button(this,
                    "انتخاب دستی شهر یا روستا", Ui.sky) {
                    startActivity(Intent(this, PlaceSearchActivity::class.java))
                })
                // Opens the help guide at the location topic, separate from the manual city picker
                // above.
                renderOpen(box, "موقعیت GPS و تغییر خودکار شهر", "location")
            }
            2 -> {
                val prelude = HelpGuide.topics.first { it.key == "prelude" }
                Ui.add(box, GuideIllustrations.view(this, prelude))
                Ui.add(box, Ui.text(this, "اذان هر نماز، صدای آن و دعای پیش از اذان جداگانه تنظیم می‌شود. برای یادآور دقیق، فقط مجوز مورد نیاز را فعال کنید."))
                renderOpen(box, "انتخاب اذان‌ها و آزمایش صدا", "azan")
                // false selects the notification and exact-alarm buttons.
                permissions(box, false)
            }
            3 -> {
                val widget = HelpGuide.topics.first { it.key == "custom" }
                Ui.add(box, GuideIllustrations.view(this, widget))
                renderOpen(box, "انتخاب و ویرایش ویجت تقویم", "calendar-widget")
                renderOpen(box, "ساخت ویجت اختصاصی", "custom")
                Ui.add(box, Ui.text(this, "سایلنت با سه ضربه شروع و با سه ضربه روی همان گزینه متوقف می‌شود. تایمرها می‌توانند پیام جدا داشته باشند."))
                // true selects the Do Not Disturb access button.
                permissions(box, true)
            }
            else -> {
                Ui.add(box, Ui.notice(this,
                    "تنظیمات انتخابی شما حفظ شده‌اند. اگر اذان یا یادآور فعال کرده‌اید، یک آزمایش با صفحهٔ قفل انجام دهید.",
                    Ui.mint))
                Ui.add(box, Ui.text(this, "در تنظیمات، راهنمای تصویری همیشه در دسترس است. برای هر قابلیت مثال، مراحل انجام و دکمهٔ رفتن به همان بخش را دارید."))
                Ui.add(box, Ui.button(this, "دیدن راهنمای تصویری", Ui.sky) {
                    startActivity(Intent(this, HelpActivity::class.java))
                })
                renderOpen(box, "بررسی آمادگی اذان", "azan")
            }
        }

        val actions = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            layoutDirection = L.direction(context)
        }
        // On the last slide the primary button finishes onboarding; on every other slide it moves
        // to the next one.
        val next = Ui.button(this,
            if (step == 4) "شروع استفاده" else "بعدی") {
            if (step == 4) done() else move(step + 1)
        }
        next.tag = "welcome-next"
        actions.addView(next, android.widget.LinearLayout.LayoutParams(0, -2, 1f))
        // Previous appears only from slide 1 onward; it and the next button each take half of the
        // row through weight 1.
        if (step > 0) actions.addView(Ui.button(this, "قبلی", Ui.sky) {
            move(step - 1)
        }.apply { tag = "welcome-previous" }, android.widget.LinearLayout.LayoutParams(0, -2, 1f))
        Ui.add(root, actions)
        // Skip runs done from any slide, so it also marks onboarding finished unless this is a
        // replay.
        val skip = Ui.button(this,
            if (replay) "بستن راه‌انداز" else "فعلاً رد کردن", Ui.sky) { done() }
        skip.tag = "welcome-skip"
        Ui.add(root, skip, b = 4)
    }

    private fun renderOpen(box: android.widget.LinearLayout, label: String, key: String) {
        Ui.add(box, Ui.button(this, label, Ui.sky) {
            HelpGuide.open(this, key)
        })
    }

    private fun permissions(box: android.widget.LinearLayout, silent: Boolean) {
        if (silent) {
            // Read on every render, so returning from the policy settings through onResume updates
            // the checkmark label.
            val dnd = getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted
            Ui.add(box, Ui.button(this,
                if (dnd) "✓ مجوز مزاحم نشوید فعال است" else "مجوز سایلنت: مزاحم نشوید",
                Ui.sky) {
                external(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
            }.apply { tag = "welcome-dnd" })
        } else {
            val notify = getSystemService(NotificationManager::class.java).areNotificationsEnabled()
            Ui.add(box, Ui.button(this,
                if (notify) "✓ اعلان‌ها مجازند" else "اجازهٔ اعلان‌ها", Ui.sky) {
                // On Android 13 and later, when the permission is missing, the runtime dialog is
                // shown in the app; otherwise the app's notification settings page opens.
                if (Build.VERSION.SDK_INT >= 33 &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request code 97 is matched in onRequestPermissionsResult to trigger a
                    // re-render.
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 97)
                } else {
                    external(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
                }
            }.apply { tag = "welcome-notifications" })
            // The exact-alarm settings action is only used from API 31, so the button is left out
            // on older versions.
            if (Build.VERSION.SDK_INT >= 31) {
                Ui.add(box, Ui.button(this,
                    if (CombinedContent.exact(this)) "✓ هشدارهای دقیق مجازند"
                    else "اجازهٔ هشدارها و یادآورها", Ui.sky) {
                    external(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:$packageName")))
                }.apply { tag = "welcome-exact" })
            }
        }
    }

    override fun onRequestPermissionsResult(
        code: Int, permissions: Array<out String>, results: IntArray
    ) {
        super.onRequestPermissionsResult(code, permissions, results)
        // Re-renders so the notification button label reflects what the user chose in the dialog.
        if (code == 97) render()
    }
}
