/*
 * Lets the user create or edit one card in a Leitner box named by the intent extras, with front,
 * back and optional source text plus optional audio for each side. onCreate loads the box and card
 * and builds the form. For each field it prefers unsaved values from the saved-state bundle over
 * the stored card. Audio import runs on a single background thread after the document picker
 * returns, and the busy flag blocks saving and new picks until the result reaches the UI thread.
 * Save and delete both reread the box from Leitner before writing, rather than reusing the copy
 * loaded in onCreate.
 */
package ir.mivavia.silent

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.UUID
import java.util.concurrent.Executors

class StudyCardEditorActivity : LocalActivity() {
    /**
     * A missing "box" extra becomes empty, so the lookup in onCreate finds no box and the screen
     * closes; a null cardId means a new card is being made.
     */
    private val boxId get() = intent.getStringExtra("box").orEmpty()
    private val cardId get() = intent.getStringExtra("card")
    private lateinit var front: EditText
    private lateinit var back: EditText
    private lateinit var source: EditText
    private lateinit var status: TextView
    private var frontAudio = ""
    private var backAudio = ""
    /**
     * Records which side the pending picker result belongs to; it is kept in saved state so it
     * survives recreation while the picker is open.
     */
    private var picking = "front"
    private var busy = false
    private val worker = Executors.newSingleThreadExecutor()
    private val playback by lazy { CardPlayback(this) }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val box = Leitner.read(this).firstOrNull { it.id == boxId } ?: return finish()
        val old = box.cards.firstOrNull { it.id == cardId }
        // A card id that is given but no longer in the box closes the screen instead of silently
        // creating a new card.
        if (cardId != null && old == null) return finish()
        // Only a null from the bundle falls through to the stored value, so a saved empty string
        // still wins.
        frontAudio = state?.getString("frontAudio") ?: old?.frontAudio.orEmpty()
        backAudio = state?.getString("backAudio") ?: old?.backAudio.orEmpty()
        picking = state?.getString("picking") ?: "front"
        val body = Ui.column(this, 16)
        Ui.add(body, DesignV5.header(this, if (old == null) "کارت جدید" else "ویرایش کارت"))
        Ui.add(body, Ui.text(this, box.name, 13f, Ui.accent))
        front = field(body, "روی کارت", state?.getString("front") ?: old?.front.orEmpty(), "study-front", 3)
        back = field(body, "پشت کارت", state?.getString("back") ?: old?.back.orEmpty(), "study-back", 3)
        source = field(body, "منبع (اختیاری)", state?.getString("source") ?: old?.source.orEmpty(), "study-source", 1)
        sideAudio(body, "صوت روی کارت", "front")
        sideAudio(body, "صوت پشت کارت", "back")
        Ui.add(body, Ui.text(this, "بدون فایل صوتی، دکمهٔ پخش متن را با صدای نصب‌شدهٔ گوشی می‌خواند.", 12f, Ui.muted))
        status = Ui.text(this, "", 13f, Ui.accent); Ui.add(body, status)
        Ui.add(body, Ui.button(this, "ذخیرهٔ کارت") { save() }.apply { tag = "study-card-save" })
        Ui.add(body, Ui.button(this, "انصراف", Ui.sky) { finish() })
        if (old != null) Ui.add(body, Ui.button(this, "حذف کارت", Ui.rose) {
            GlassDialog(this).setTitle("این کارت حذف شود؟").setPositiveButton("حذف") { _, _ ->
                runCatching {
                    // first throws if the box is gone; runCatching turns that into the status
                    // message.
                    val currentBox = Leitner.read(this).first { it.id == boxId }
                    val cards = currentBox.cards.filterNot { it.id == old.id }
                    // A box left with no cards is disabled; otherwise it keeps its enabled flag.
                    val enabled = currentBox.enabled && cards.isNotEmpty()
                    Leitner.update(this, currentBox.copy(
                        cards = cards,
                        enabled = enabled,
                        bag = currentBox.bag.filterNot { it == old.id }
                    ))
                    LeitnerAlarm.dismiss(this, boxId); LeitnerAlarm.reschedule(this)
                    finish()
                }.onFailure { status.text = it.message }
            }.setNegativeButton("انصراف", null).show()
        })
        Ui.shell(this, ScrollView(this).apply { addView(body) })
    }

    /**
     * Adds a label and an editor with the given minimum lines, at most 7 lines and 6000
     * characters; first-strong text direction lets each field follow its own script direction.
     */
    private fun field(body: LinearLayout, label: String, value: String, tag: String, minLines: Int): EditText {
        Ui.add(body, Ui.text(this, label, 14f, Ui.ink, true))
        return EditText(this).apply {
            Ui.input(this); this.minLines = minLines; maxLines = 7; setText(value); this.tag = tag
            textDirection = View.TEXT_DIRECTION_FIRST_STRONG; gravity = Gravity.TOP or Gravity.START
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6000)); Ui.add(body, this, bottom = 5)
        }
    }

    /**
     * Builds a pick, play and clear row for one side; side "front" targets the front fields and
     * any other value the back fields.
     */
    private fun sideAudio(body: LinearLayout, label: String, side: String) {
        Ui.add(body, Ui.text(this, label, 14f, Ui.ink, true))
        Ui.add(body, DesignV5.row(this).apply {
            addView(Ui.button(this@StudyCardEditorActivity, "انتخاب فایل ♫", Ui.sky) {
                // Ignoring picks during an import keeps a second result from racing the first.
                if (busy) return@button
                picking = side
                runCatching {
                    startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("audio/*"), 461)
                }.onFailure { status.text = "انتخابگر فایل در دسترس نیست" }
            }, LinearLayout.LayoutParams(0, Ui.dp(this@StudyCardEditorActivity, 48), 1f))
            addView(Ui.button(this@StudyCardEditorActivity, "▶", Ui.lavender) {
                // Plays the stored audio id if one is set, otherwise speaks the current, possibly
                // unsaved, text of that side's field.
                val id = if (side == "front") frontAudio else backAudio
                if (id.isBlank()) playback.speak((if (side == "front") front else back).text.toString())
                else playback.play(id)
            }.apply {
                contentDescription = "پخش صدای $label"; minWidth = 0; minimumWidth = 0
            }, LinearLayout.LayoutParams(Ui.dp(this@StudyCardEditorActivity, 48), Ui.dp(this@StudyCardEditorActivity, 48)))
            addView(Ui.button(this@StudyCardEditorActivity, "×", Ui.sky) {
                // Clears only the in-memory id; the stored card keeps its audio until save writes
                // the new value.
                if (side == "front") frontAudio = "" else backAudio = ""
                playback.stop(); status.text = "صوت این سمت برداشته شد"
            }.apply {
                contentDescription = "حذف صدای $label"; minWidth = 0; minimumWidth = 0
            }, LinearLayout.LayoutParams(Ui.dp(this@StudyCardEditorActivity, 44), Ui.dp(this@StudyCardEditorActivity, 48)))
        }, bottom = 5)
    }

    private fun save() {
        if (busy) return
        runCatching {
            val frontText = front.text.toString().trim(); val backText = back.text.toString().trim()
            require(frontText.isNotEmpty() && backText.isNotEmpty()) { "رو و پشت کارت را بنویسید" }
            val currentBox = Leitner.read(this).first { it.id == boxId }
            val old = currentBox.cards.firstOrNull { it.id == cardId }
            require(cardId == null || old != null) { "این کارت در دسترس نیست" }
            // Rejects another card with identical trimmed front and back. For a new card cardId is
            // null, so every card is compared; when editing, the card itself is skipped so
            // re-saving it unchanged passes.
            require(currentBox.cards.none { it.id != cardId && it.front == frontText && it.back == backText }) {
                "این کارت در جعبه وجود دارد"
            }
            // A new card gets a random UUID, level 1, due 0 and seen 0; an edited card keeps its
            // id, level, due and seen.
            val card = StudyCard(old?.id ?: UUID.randomUUID().toString(), frontText, backText,
                source.text.toString().trim(), old?.level ?: 1, old?.due ?: 0L, old?.seen ?: 0L,
                frontAudio, backAudio)
            val cards = if (old == null) currentBox.cards + card else currentBox.cards.map { if (it.id == card.id) card else it }
            // The saved card's id is also removed from bag on every save.
            Leitner.update(this, currentBox.copy(cards = cards, bag = currentBox.bag.filterNot { it == card.id }))
        }.onSuccess { L.toast(this, "کارت ذخیره شد"); finish() }.onFailure { status.text = it.message }
    }

    @Deprecated("Document picker compatibility")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // 461 matches the request code sent by the pick button.
        if (request != 461 || result != RESULT_OK) return
        val uri = data?.data ?: return
        // Capturing picking here keeps a later pick from redirecting this result to the other
        // side.
        val side = picking; busy = true; status.text = "در حال خواندن صوت…"
        worker.execute {
            val result = runCatching { StudyAudio.import(this, uri) }
            // busy is cleared even after destruction, but the result is applied only while the
            // activity is alive.
            runOnUiThread { busy = false; if (!isDestroyed) result
                .onSuccess { imported ->
                    if (side == "front") frontAudio = imported else backAudio = imported
                    status.text = "صوت آماده است؛ کارت را ذخیره کنید"
                }
                .onFailure { status.text = it.message } }
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        // If onCreate finished early the fields were never created, so nothing extra is saved.
        if (!::front.isInitialized) { super.onSaveInstanceState(out); return }
        out.putString("front", front.text.toString()); out.putString("back", back.text.toString())
        out.putString("source", source.text.toString()); out.putString("frontAudio", frontAudio)
        out.putString("backAudio", backAudio); out.putString("picking", picking)
        super.onSaveInstanceState(out)
    }
    override fun onPause() { playback.stop(); super.onPause() }
    /**
     * shutdown refuses new imports but does not cancel one already running, which is why the
     * callback checks isDestroyed.
     */
    override fun onDestroy() { worker.shutdown(); playback.close(); super.onDestroy() }
}
