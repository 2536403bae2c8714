package ir.mivavia.silent

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent

open class LocalActivity : Activity() {
    // Volume key whose down event stopped playback; its matching up event is swallowed too.
    private var consumedVolumeKey = 0

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val key = event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        if (!key) return super.dispatchKeyEvent(event)
        // Only a down press during playback is taken over. Otherwise volume keys behave normally.
        if (event.action == KeyEvent.ACTION_DOWN && PlaybackVolumeStop.enabled(this) && AzanPlaybackService.running) {
            consumedVolumeKey = event.keyCode
            AzanPlaybackService.stopCurrent(this)
            return true
        }
        // The up event of the press that stopped playback is swallowed too, so the default handler
        // never sees half a press.
        if (event.action == KeyEvent.ACTION_UP && consumedVolumeKey == event.keyCode) {
            consumedVolumeKey = 0
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    val pageMemory = PageMemory(this)
    // Short players started by this screen; stopped on pause and closed on destroy.
    val shortSounds = mutableListOf<ShortAudio>()

    override fun onCreate(state: Bundle?) {
        // The theme must be set before super.onCreate so the window's views pick it up.
        if (Ui.dark) setTheme(R.style.DarkAppTheme)
        super.onCreate(state)
        pageMemory.restore(state)
    }

    override fun onPause() {
        // Iterates over a copy, so a player removing itself from shortSounds cannot break the
        // loop.
        shortSounds.toList().forEach { it.stop() }
        pageMemory.capture()
        super.onPause()
    }

    override fun onDestroy() {
        shortSounds.toList().forEach { it.close() }
        super.onDestroy()
    }

    override fun onSaveInstanceState(out: Bundle) {
        pageMemory.save(out)
        super.onSaveInstanceState(out)
    }

    private var attachedLanguage = "fa"
    private var attachedScale = 100
    private var attachedTheme = "midnight"

    // Language, display scale and theme are taken here so onResume can tell when they changed.
    override fun attachBaseContext(base: Context) {
        // The default must match the one read in onResume. Otherwise an unset theme would trigger
        // recreate on every resume.
        attachedTheme = Store(base).prefs.getString("app.theme", "pastel")!!
        Themes.apply(base)
        attachedLanguage = L.code(base)
        attachedScale = DisplayScale.appPercent(base)
        // Resources are resolved through the chosen language's context.
        super.attachBaseContext(L.context(base))
    }

    override fun onResume() {
        super.onResume()
        runCatching { NewsRefresh.schedule(this) }
        AudioDurations.recover(this)
        StatusDate.refresh(this)
        Core.language = L.code(this)
        // Location updates resume only on these screens.
        if (this is MainActivity || this is CalendarActivity || this is QiblaActivity || this is LocationActivity || this is PlaceSearchActivity || this is AzanSettingsActivity) AutoLocationService.resume(this)
        // Rebuild once if language, scale or theme changed since the context was attached.
        if (attachedLanguage != L.code(this) || attachedScale != DisplayScale.appPercent(this) || attachedTheme != Store(this).prefs.getString("app.theme", "pastel")) recreate()
    }
}
