/*
 * Lets the user choose the voice track for one prayer, which arrives as an int extra, and finishes
 * at once if that prayer is not in AzanPlan.prayers. The working choice lives only in `selected`,
 * which is seeded from saved state or the prayer's stored track. Taps on a row or its radio update
 * it and rebuild the filtered list through populate. Previews run through AzanPlaybackService and
 * are stopped before each new preview, by the stop button, and in onPause. Only the confirm button
 * persists the choice, writing it synchronously and then calling AzanEngine.changed.
 */
package ir.mivavia.silent

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView

// Picks the adhan voice for one prayer: searchable track list, offline previews through the playback service, and a stop button.
class AdhanVoiceActivity : LocalActivity() {
    private var selected = ""

    override fun onCreate(state: Bundle?) {
        // A missing extra gives 0, which is rejected like any prayer outside AzanPlan.prayers.
        // Saved state takes precedence over the stored track, so a choice that has not been
        // confirmed survives recreation.
        super.onCreate(state); val p = intent.getIntExtra("prayer", 0); if (!AzanPlan.prayers.contains(p)) { finish(); return }; selected = state?.getString("selected") ?: PrayerAlert(this, p).track
        // `query` is a local that the search lambda captures, so populate gets the current text
        // each time it is called.
        val root = Ui.column(this, 16).apply { Ui.add(this, DesignV5.header(this@AdhanVoiceActivity, "انتخاب صدای اذان"), bottom = 0) }; val list = Ui.column(this); var query = ""
        Ui.add(root, DesignV5.search(this, "جست‌وجوی مؤذن") { value -> query = value; populate(list, query) }); Ui.add(root, list); populate(list, query)
        Ui.add(root, Ui.button(this, "■ توقف پیش‌شنوی", Ui.sky) { AzanPlaybackService.stopPreview(this) })
        Ui.add(root, Ui.text(this, "همهٔ صداها آفلاین‌اند. پیش‌شنوی با صدای رسانهٔ گوشی پخش می‌شود.", 12f, Ui.muted))
        // Leaving by back skips this block, so the stored track stays unchanged unless this button
        // is pressed.
        Ui.add(root, Ui.button(this, "انتخاب صدا") {
            // commit synchronously before the alarms are rebuilt
            Store(this).prefs.edit().putString("azan.$p.track", selected).commit(); AzanEngine(this).changed(); finish()
        }); Ui.shell(this, ScrollView(this).apply { addView(root) })
    }

    // render rows; tapping anywhere on a row (or its radio) selects that track
    private fun populate(list: LinearLayout, query: String) {
        // Each call rebuilds the list from scratch, so clearing first keeps rows from being
        // duplicated.
        list.removeAllViews()
        // The match is a case-insensitive substring test, so an empty query shows every track.
        for (t in AzanAudio.tracks.filter { t -> t.name.contains(query, true) }) {
            val row = DesignV5.row(this).apply {
                background = Ui.surface(context, if (t.key == selected) Ui.lavender else Ui.sky, 14)
                setPadding(10, 7, 10, 7)
            }
            // radio labelled with the track name for TalkBack
            val radio = RadioButton(this).apply {
                isChecked = t.key == selected; contentDescription = t.name; buttonTintList = ColorStateList.valueOf(Ui.accent)
                // The radios share no group, so only one stays checked because the whole list is
                // re-rendered after each pick.
                setOnClickListener { selected = t.key; populate(list, query) }
            }
            row.addView(radio, LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 52)))
            row.addView(Ui.text(this, t.name, 14f, Ui.ink, t.key == selected), LinearLayout.LayoutParams(0, -2, 1f))
            val playButton = Ui.button(this, "▶", Ui.sky) {
                // Stopping first ensures that pressing ▶ on a second row replaces the running
                // preview instead of overlapping it.
                AzanPlaybackService.stopPreview(this)
                // If the service fails to start, a toast is shown and the activity keeps running.
                try { AndroidCompat.startService(this, Intent(this, AzanPlaybackService::class.java).putExtra("preview", t.key)) } catch (_: Throwable) { L.toast(this, "پخش صدا انجام نشد") }
            }.apply { contentDescription = "شنیدن ${t.name}"; minWidth = 0; minimumWidth = 0 }
            row.addView(playButton, LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)))
            row.setOnClickListener { selected = t.key; populate(list, query) }; Ui.add(list, row)
        }
    }

    override fun onSaveInstanceState(out: Bundle) { out.putString("selected", selected); super.onSaveInstanceState(out) }

    override fun onPause() {
        // leaving the picker (back/home/recents) must never leave a preview playing in the background
        AzanPlaybackService.stopPreview(this); super.onPause()
    }
}
