/*
 * Shows one flashcard's front and back and lets the user attach, replace, play or remove an audio
 * file for each side, or have the phone read the side's text aloud. Every change ends in render(),
 * which reads the card again and rebuilds the whole screen, so the view never holds its own state.
 * Imports and removals run in order on one background thread, and the busy flag disables the
 * attach buttons while an import is running. The side chosen before the file picker opens is saved
 * across recreation so the picked file reaches the right side.
 */
package ir.mivavia.silent

import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.concurrent.Executors

class StudyAudioActivity : LocalActivity() {
    /**
     * Runs tasks one at a time in the order they were submitted, so an import and a removal for
     * the same card never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Read and written only on the UI thread; it is true from accepting a picked file until that
     * import's result is handled.
     */
    private var busy = false
    private val playback by lazy { CardPlayback(this) }
    /**
     * Saved in onSaveInstanceState because the activity may be recreated while the picker is open.
     */
    private var side = "front"
    /**
     * Read from the intent on every access, so a missing extra gives an empty id and render() then
     * finishes the activity.
     */
    private val box get() = intent.getStringExtra("box").orEmpty()
    private val card get() = intent.getStringExtra("card").orEmpty()

    /**
     * Registered only between onResume and onPause, and ignores every key except leitner.data.
     */
    private val changes = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "leitner.data" && !isFinishing && !isDestroyed) runOnUiThread { render() }
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        side = saved?.getString("side") ?: "front"
        volumeControlStream = AudioManager.STREAM_MUSIC
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("side", side)
        super.onSaveInstanceState(outState)
    }

    private fun render() {
        // If the box or the card is no longer found, the activity closes and nothing is drawn.
        val item = Leitner.read(this).firstOrNull { it.id == box }?.cards?.firstOrNull { it.id == card }
            ?: run { finish(); return }
        val content = Ui.column(this, 20)
        header(content)
        Ui.add(content, Ui.text(this, "برای هر طرف کارت یک صوت انتخاب کنید. فایل در برنامه نگه‌داری و همراه پشتیبان منتقل می‌شود. هر فایل تا ۲ مگابایت؛ مجموع صوت‌ها تا ۱۶ مگابایت.", 14f, Ui.muted))
        audioSide(content, "front", item.front, item.frontAudio)
        audioSide(content, "back", item.back, item.backAudio)
        Ui.add(content, action("توقف صدا", Ui.rose) { playback.stop() })
        Ui.add(content, action("تنظیمات صدای گوشی", Ui.sky) {
            runCatching {
                startActivity(Intent("com.android.settings.TTS_SETTINGS"))
            }.onFailure {
                L.toast(this, "تنظیمات تبدیل متن به گفتار را از تنظیمات گوشی باز کنید")
            }
        })
        Ui.add(content, Ui.text(this, "خروجی اکسل متن کارت‌ها را دارد؛ برای انتقال صوت‌ها از «پشتیبان‌گیری و بازیابی» استفاده کنید.", 13f, Ui.muted))
        val scroll = ScrollView(this)
        scroll.addView(content)
        Ui.shell(this, scroll)
    }

    private fun header(root: LinearLayout) {
        Ui.add(root, DesignV5.header(this, "صوت کارت"), top = 0)
    }

    private fun audioSide(root: LinearLayout, value: String, text: String, audio: String) {
        val section = Ui.card(this, if (value == "front") Ui.sky else Ui.mint)
        Ui.add(section, Ui.text(this, if (value == "front") "روی کارت" else "پشت کارت", 15f, Ui.accent, true), top = 0)
        Ui.add(section, Ui.text(this, text, 18f).apply { tag = "user-content" })
        Ui.add(section, Ui.button(this, if (audio.isBlank()) "افزودن فایل صوتی" else "تغییر فایل صوتی", Ui.sky) {
            // The side is recorded before the picker opens so onActivityResult knows where the
            // file belongs.
            if (!busy) {
                side = value
                playback.stop()
                @Suppress("DEPRECATION")
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), 454)
            }
        }.apply { tag = "study-attach-$value"; isEnabled = !busy })
        if (audio.isNotBlank()) {
            Ui.add(section, Ui.button(this, "پخش صوت", Ui.mint) { playback.play(audio) })
            Ui.add(section, Ui.button(this, "حذف صوت", Ui.rose) {
                playback.stop()
                // An empty id detaches the audio from that side. It runs on the worker so it is
                // ordered with any import still in progress.
                val appContext = applicationContext
                val boxId = box
                val cardId = card
                worker.execute {
                    StudyAudio.attach(appContext, boxId, cardId, value, "")
                    runOnUiThread { if (!isDestroyed && !isFinishing) render() }
                }
            })
        }
        Ui.add(section, Ui.button(this, "خواندن متن با صدای گوشی", Ui.sky) { playback.speak(text) })
        Ui.add(root, section)
    }

    @Deprecated("SAF compatibility")
    override fun onActivityResult(code: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(code, resultCode, data)
        val uri = data?.data
        if (code == 454 && resultCode == RESULT_OK && uri != null) {
            val selectedSide = side
            val boxId = box
            val cardId = card
            // busy is set and the screen redrawn before the work is queued, so the attach buttons
            // are already disabled.
            busy = true
            render()
            val appContext = applicationContext
            worker.execute {
                // A failure in import skips attach, and either failure is shown as a toast with
                // its message or a fallback text.
                val result = runCatching {
                    val id = StudyAudio.import(appContext, uri)
                    StudyAudio.attach(appContext, boxId, cardId, selectedSide, id)
                }
                runOnUiThread {
                    // busy is cleared even when the activity is closing; only the toast and the
                    // redraw depend on it still being alive.
                    busy = false
                    if (!isDestroyed && !isFinishing) {
                        result.exceptionOrNull()?.let { L.toast(this, it.message ?: "فایل صوتی ذخیره نشد") }
                        render()
                    }
                }
            }
        }
    }

    private fun action(label: String, color: Int, click: () -> Unit) = Ui.button(this, label, color, click)

    /**
     * Renders again because changes made while paused were not heard by the listener.
     */
    override fun onResume() { super.onResume(); Store(this).prefs.registerOnSharedPreferenceChangeListener(changes); render() }
    override fun onPause() { Store(this).prefs.unregisterOnSharedPreferenceChangeListener(changes); playback.stop(); super.onPause() }
    /**
     * shutdown lets queued tasks finish, and their UI callbacks check isDestroyed before
     * redrawing.
     */
    override fun onDestroy() { playback.close(); worker.shutdown(); super.onDestroy() }
}
