/*
 * Shows a full-screen alert for one due reminder, identified by the id and token in the launching
 * intent, and offers done or paid, snooze, stop sound and close actions. On create, new intent and
 * resume, the screen looks the reminder up again in the list that Reminders returns and finishes
 * once it is no longer due. A preference listener does the same whenever the "reminders" key
 * changes. The snooze value survives recreation through the saved-state bundle, and every
 * state-changing action goes through perform.
 */
package ir.mivavia.silent

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.ScrollView
import java.time.Instant
import java.time.ZoneId

class ReminderAlertActivity : LocalActivity() {
    companion object {
        /**
         * Every alert uses request code 0, so the data URI carrying id and token is what keeps the
         * intents of different reminders distinct.
         */
        fun pending(c: Context, r: Reminder): PendingIntent = AlarmScreen.pending(
            c,
            0,
            Intent(
                c,
                ReminderAlertActivity::class.java
            ).setData(Uri.parse("mivavia://alert/${r.id}/${r.token}")).putExtra("id", r.id)
                .putExtra("token", r.token).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
        )
    }

    private var snoozeWheels: TimeWheels? = null
    private var restored: Bundle? = null
    /**
     * Kept in a field because SharedPreferences holds listeners only weakly. Any change to
     * "reminders" that removes the matching reminder or takes it out of "due" closes the screen.
     */
    private val changes = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "reminders" && current() == null) finish()
    }

    /**
     * Both id and token must match and the status must be "due". Any other case yields null, which
     * every caller treats as a reason to finish.
     */
    private fun current(): Reminder? {
        val id = intent.getStringExtra("id")
        val token = intent.getStringExtra("token")
        return Reminders(this).items().firstOrNull {
            it.id == id &&
                it.token == token &&
                it.status == "due"
        }
    }

    /**
     * The screen shows over the lock screen only when the reminder asks for it and the
     * "reminder.lockScreen" preference, which defaults to true, is on. It is re-applied on each
     * entry because the intent or the preference may have changed.
     */
    private fun lockFlags() = AndroidCompat.lockScreen(
        this,
        current()?.lockScreen == true &&
            Store(this).prefs.getBoolean("reminder.lockScreen", true)
    )

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Kept only so that render can restore the snooze minutes after recreation.
        restored = state
        lockFlags()
        render()
        Store(this).prefs.registerOnSharedPreferenceChangeListener(changes)
    }

    override fun onNewIntent(value: Intent) {
        super.onNewIntent(value)
        setIntent(value)
        // A new intent may name a different reminder, so the old saved snooze value must not carry
        // over.
        restored = null
        lockFlags()
        render()
    }

    override fun onResume() {
        super.onResume()
        lockFlags()
        // Covers a reminder that was handled elsewhere while this screen was in the background.
        if (current() == null) finish()
    }

    override fun onDestroy() {
        Store(this).prefs.unregisterOnSharedPreferenceChangeListener(changes)
        super.onDestroy()
    }

    private fun render() {
        val r = current()
        if (r == null) {
            finish()
            return
        }
        val root = Ui.column(this)
        val box = Ui.column(this, 24)
        val view = ScrollView(this)
        view.addView(box)
        root.addView(view)
        Ui.shell(this, root)
        Ui.add(
            box,
            Ui.text(
                this,
                if (r.id.startsWith(
                        "sunrise-"
                    )
                ) {
                    "هشدار طلوع"
                } else {
                    "یادآوری"
                },
                22f,
                Ui.accent,
                true
            ).apply { gravity = Gravity.CENTER },
            topPx = 32
        )
        // The time is shown in the reminder's own zone, not the device zone. For example, 07:30
        // there becomes 7*60+30 = 450 minutes of the day.
        val due = Instant.ofEpochMilli(r.due).atZone(ZoneId.of(r.zone))
        Ui.add(
            box,
            Ui.text(
                this,
                Presentation.time(
                    due.hour * 60 + due.minute,
                    L.code(
                        this
                    )
                ),
                52f,
                Ui.ink,
                true
            ).apply { gravity = Gravity.CENTER }
        )
        Ui.add(
            box,
            Ui.text(
                this,
                Presentation.orderedDate(
                    Presentation.date(
                        due.toLocalDate(),
                        "solar",
                        true,
                        L.code(this)
                    )
                ),
                17f,
                Ui.muted
            ).apply { gravity = Gravity.CENTER }
        )
        // Ids with the "sunrise-" prefix also get the heading chosen above and a sun icon.
        if (r.id.startsWith("sunrise-")) {
            Ui.add(
                box,
                Ui.icon(this, "sun", 0xffed9c31.toInt()),
                80
            )
        }
        val card = Ui.card(this, Ui.lavender)
        // Titles over 150 characters drop from 25 to 18 so that long text fits the card.
        val title = Ui.text(
            this,
            "",
            if (r.title.length > 150) {
                18f
            } else {
                25f
            },
            Ui.ink,
            true
        ).apply {
            tag = "user-content"
            text = r.title
            gravity = Gravity.CENTER
        }
        Ui.add(card, title, topPx = 12)
        Ui.add(
            box,
            card,
            topPx = 26
        )
        // Only reminders linked to a day entry get this button, and shopping entries get the list
        // label.
        val entry = DayEntries.fromReminder(this, r.id)
        if (entry != null) {
            Ui.add(
                box,
                Ui.button(
                    this,
                    if (entry.category == "shopping") {
                        "بازکردن فهرست خرید"
                    } else {
                        "مشاهدهٔ جزئیات"
                    },
                    Ui.sky
                ) {
                    startActivity(Intent(this, DayEntryActivity::class.java).putExtra("entry", entry.id))
                }
            )
        }
        // A reminder that has finance data shows its amount and a paid action in place of the
        // plain done action.
        val finance = Dues.read(this, r.id)
        if (finance != null) {
            Ui.add(card, Ui.text(this, Dues.formatted(this, finance), 23f, Ui.accent, true))
            DuesUi.message(card, r)
            Ui.add(
                box,
                Ui.button(
                    this,
                    "پرداخت انجام شد"
                ) {
                    perform { Dues.paid(this, r) }
                },
                topPx = 26
            )
        } else {
            Ui.add(
                box,
                Ui.button(
                    this,
                    "انجام شد"
                ) {
                    perform { it.done(r.id, r.token) }
                },
                topPx = 26
            )
        }
        // The wheels start at 5 minutes unless a saved value was restored.
        snoozeWheels = SnoozeUi.add(
            box,
            restored?.getInt("snooze.minutes", 5) ?: 5
        ) { minutes: Int ->
            perform { it.snooze(r.id, r.token, minutes) }
        }
        Ui.add(
            box,
            Ui.button(
                this,
                "توقف صدا",
                Ui.rose
            ) {
                ReminderAlarm.stop(this, "reminder:${r.id}:${r.token}")
            }
        )
        Ui.add(
            box,
            Ui.button(
                this,
                "بستن",
                Ui.lavender
            ) {
                // Closing stops the sound but leaves the reminder due.
                ReminderAlarm.stop(this, "reminder:${r.id}:${r.token}")
                finish()
            }
        )
    }

    override fun onSaveInstanceState(out: Bundle) {
        snoozeWheels?.let {
            // Saved as total minutes, so 1 hour 15 minutes is stored as 75.
            out.putInt("snooze.minutes", it.hour() * 60 + it.minute())
        }
        super.onSaveInstanceState(out)
    }

    /**
     * The screen finishes only when the action completes. On an exception it stays open and shows
     * the error message, or a fallback text when the message is null.
     */
    private fun perform(action: (Reminders) -> Unit) {
        try {
            action(Reminders(this))
            finish()
        } catch (error: Exception) {
            L.toast(this, error.message ?: "عملیات انجام نشد")
        }
    }
}
