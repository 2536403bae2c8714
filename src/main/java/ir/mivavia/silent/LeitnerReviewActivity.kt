/*
 * Shows one Leitner card at a time, either from a reminder intent carrying a "token" extra or from
 * manual study of the box named by the "box" extra. load picks the box and card, then render
 * builds the whole screen again from card and flipped. Flipping and grading change that state and
 * call render or load again. In reminder mode, grading or closing dismisses the box's alarm and
 * ends the activity. In manual mode, grading moves straight on to the next due card. stopSound is
 * called before any new playback, so only one sound plays at a time.
 */
package ir.mivavia.silent

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

/** One-card review flow for both manual study and full-screen study reminders. */
class LeitnerReviewActivity : LocalActivity() {
    /**
     * The card currently shown; null means nothing is due. Only its id survives a restart, and the
     * card is looked up again from storage.
     */
    private var card: StudyCard? = null
    private var flipped = false
    /**
     * Lazy, so it is created on first use, which may be the stop call in onPause or the close call
     * in onDestroy.
     */
    internal val speech by lazy { CardPlayback(this) }
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Read on every call, so after onNewIntent replaces the intent, all later lookups use the new
     * box.
     */
    private fun boxId(): String = intent.getStringExtra("box").orEmpty()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // If the saved card id is no longer in the box, card stays null, and load picks the next
        // due card or the reminder's card.
        flipped = state?.getBoolean("flipped") == true
        card = state?.getString("card")?.let { Leitner.read(this).firstOrNull { b -> b.id == boxId() }?.cards?.firstOrNull { c -> c.id == it } }
        load()
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // Without setIntent, boxId and the token checks would keep reading the old intent's
        // extras.
        setIntent(i)
        // Clears the previous card so load does not carry it over into a different box or
        // reminder.
        card = null
        flipped = false
        load()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putString("card", card?.id)
        out.putBoolean("flipped", flipped)
        super.onSaveInstanceState(out)
    }

    private fun load() {
        val box = Leitner.read(this).firstOrNull { it.id == boxId() }
        if (box == null) {
            // The box may have been deleted, so there is nothing to show.
            finish(); return
        }
        val token = intent.getStringExtra("token")
        // The screen is locked only when all three hold: the intent is a reminder, the box has
        // lock set, and the preference is on (it defaults to true).
        AndroidCompat.lockScreen(
            this,
            token != null && box.lock && Store(this).prefs.getBoolean("reminder.lockScreen", true),
        )
        // A reminder shows the card its token points to; manual study keeps the current card or takes the next due one.
        if (token != null) {
            card = LeitnerAlarm.card(this, box.id, token)
            if (card == null) {
                // The token no longer points to a card, so the reminder is stale.
                finish(); return
            }
        } else if (card == null) {
            card = Leitner.next(this, box.id)
        }
        render(box)
    }

    /**
     * Rebuilds every view from scratch and replaces the content on each call, so flipping or
     * moving to the next card never updates views in place.
     */
    private fun render(box: StudyBox) {
        val body = Ui.column(this, 16)
        Ui.add(body, DesignV5.header(this, "مرور کارت", {
            stopSound(); finish()
        }), bottom = 0)
        val heading = Ui.text(this, box.name, 15f, Ui.accent, true)
        heading.gravity = Gravity.CENTER
        Ui.add(body, heading)

        val current = card
        if (current == null) {
            Ui.add(body, Ui.text(
                this,
                "مرور امروز تمام شد. کارت‌های بعدی در زمان خودشان آماده می‌شوند.",
                22f,
            ))
            Ui.add(body, Ui.button(this, "بازگشت") { finish() })
        } else {
            Ui.add(
                body,
                Ui.text(
                    this,
                    Presentation.digits("مرحلهٔ ${current.level} از ۵", "fa"),
                    14f,
                    Ui.muted,
                ),
            )
            val levels = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // Five cells of equal weight, one per Leitner level. For example, with current.level 3
            // the third cell is bold, uses the accent colour and has a mint background, and the
            // others are muted on sky.
            for (level in 1..5) levels.addView(
                Ui.text(
                    this,
                    Presentation.digits(level.toString(), "fa"),
                    14f,
                    if (level == current.level) Ui.accent else Ui.muted,
                    level == current.level,
                ).apply {
                    gravity = Gravity.CENTER
                    background = Ui.surface(
                        context,
                        if (level == current.level) Ui.mint else Ui.sky,
                        14,
                    )
                },
                LinearLayout.LayoutParams(0, Ui.dp(this, 36), 1f).apply {
                    setMargins(4, 0, 4, 0)
                },
            )
            Ui.add(body, levels)

            val cardPanel = Ui.card(this, if (flipped) Ui.mint else Ui.lavender).apply {
                tag = "study-review-card"
                minimumHeight = Ui.dp(context, 280)
            }
            Ui.add(cardPanel, Ui.text(this, "روی کارت", 12f, Ui.accent, true), bottom = 0)
            Ui.add(
                cardPanel,
                Ui.text(this, "", 25f, Ui.ink, true).apply {
                    tag = "user-content"
                    text = current.front
                    gravity = Gravity.CENTER
                    textDirection = View.TEXT_DIRECTION_FIRST_STRONG
                    setTextIsSelectable(true)
                },
                bottom = 18,
            )
            if (flipped) {
                Ui.add(cardPanel, Ui.text(this, "پشت کارت", 14f, Ui.accent))
                Ui.add(cardPanel, Ui.text(this, "", 22f).apply {
                    tag = "user-content"
                    text = current.back
                    gravity = Gravity.CENTER
                    textDirection = View.TEXT_DIRECTION_FIRST_STRONG
                    setTextIsSelectable(true)
                })
                // The source line is added only when it has visible text, so a blank source leaves
                // no empty row.
                if (current.source.isNotBlank()) {
                    Ui.add(cardPanel, Ui.text(this, "", 12f, Ui.muted).apply {
                        tag = "user-content"
                        text = current.source
                        setTextIsSelectable(true)
                    })
                }
            }
            Ui.add(body, cardPanel)
            audioRow(body, "صدای روی کارت", current.front, current.frontAudio, "front")
            if (flipped) {
                audioRow(body, "صدای پشت کارت", current.back, current.backAudio, "back")
            }

            if (!flipped) {
                // Flipping stops any speech first, then re-renders with the back, the back audio
                // row and the grading buttons in place of this button.
                val reveal = Ui.button(this, "نمایش پشت کارت") {
                    speech.stop()
                    flipped = true
                    render(box)
                }
                reveal.tag = "study-flip"
                Ui.add(body, reveal)
            } else {
                val actions = DesignV5.row(this)
                val known = Ui.button(this, "بلدم ✓", 0xFF23A576.toInt()) { grade(true) }.apply {
                    tag = "study-known"
                    background = Ui.shape(0xFF23A576.toInt(), Ui.dp(context, 12))
                    setTextColor(Color.WHITE)
                }
                actions.addView(known, LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1f))
                val again = Ui.button(this, "دوباره ↻", Ui.lavender) { grade(false) }.apply {
                    tag = "study-again"
                }
                actions.addView(again, LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1f).apply {
                    marginStart = Ui.dp(this@LeitnerReviewActivity, 8)
                })
                Ui.add(body, actions)
            }
            Ui.add(body, Ui.button(this, "توقف صدا", Ui.rose) { stopSound() })
            Ui.add(body, Ui.button(this, "بعداً / بستن", Ui.sky) {
                stopSound()
                // Only a reminder has an alarm to dismiss. Manual study just closes.
                if (intent.hasExtra("token")) LeitnerAlarm.dismiss(this, boxId())
                finish()
            })
        }
        Ui.shell(this, ScrollView(this).apply { addView(body) })
    }

    /**
     * The speak button is always shown. The file button appears only when a recorded file name is
     * set. side gives each button a distinct tag for the front and back rows.
     */
    private fun audioRow(body: LinearLayout, label: String, text: String, file: String, side: String) {
        Ui.add(body, Ui.text(this, label, 13f, Ui.muted))
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val speak = Ui.button(this, "خواندن متن", Ui.sky) {
            stopSound()
            speech.speak(text)
        }
        speak.tag = "study-tts-$side"
        row.addView(speak, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        if (file.isNotBlank()) {
            val play = Ui.button(this, "پخش صوت", Ui.mint) {
                stopSound()
                speech.play(file)
            }
            play.tag = "study-audio-$side"
            row.addView(play, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        Ui.add(body, row)
    }

    internal fun stopSound() {
        speech.stop()
        // For a reminder, also stops the ringing alarm. Its key is built from the box id and the
        // token, for example "study:B:T" for box B and token T.
        intent.getStringExtra("token")?.let { ReminderAlarm.stop(this, "study:${boxId()}:$it") }
    }

    private fun grade(known: Boolean) {
        // A reminder whose current card is no longer the shown one closes without grading.
        intent.getStringExtra("token")?.let { token ->
            if (LeitnerAlarm.card(this, boxId(), token)?.id != card?.id) {
                finish(); return
            }
        }
        // Manual study with no card has nothing to grade.
        val current = card ?: return
        // A failure from Leitner.grade becomes a toast instead of a crash, and the card stays on
        // screen so the user can try again.
        runCatching { Leitner.grade(this, boxId(), current.id, known) }
            .onSuccess {
                stopSound()
                if (intent.hasExtra("token")) {
                    LeitnerAlarm.dismiss(this, boxId())
                    finish()
                } else {
                    // Clearing card makes load fetch the next due card. If none is due, render
                    // shows the finished message.
                    card = null
                    flipped = false
                    load()
                }
            }
            .onFailure { L.toast(this, it.message ?: "ذخیره نشد") }
    }

    @Deprecated("Back compatibility")
    override fun onBackPressed() {
        // Stops the alarm as well as speech, so leaving with Back does not leave a reminder sound
        // playing.
        stopSound(); super.onBackPressed()
    }
    /**
     * Pausing stops only speech. A reminder alarm keeps running until stopSound or a dismissal.
     */
    override fun onPause() { speech.stop(); super.onPause() }
    /**
     * Releases the playback object when the activity is destroyed.
     */
    override fun onDestroy() { speech.close(); handler.removeCallbacksAndMessages(null); super.onDestroy() }
}
