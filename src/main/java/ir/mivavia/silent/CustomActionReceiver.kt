/*
 * Handles tap broadcasts from custom widget cells. It checks the widget, cell index and module
 * name against the stored layout and ignores intents that no longer match it. A dhikr cell
 * advances the catalog at once. Silent and stop cells need repeated taps counted by Store.tap
 * before SilentEngine starts or stops silent mode.
 */
package ir.mivavia.silent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

class CustomActionReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        if (intent.action != "CUSTOM_TAP") return
        val id = intent.getIntExtra("widget", -1)
        val index = intent.getIntExtra("cell", -1)
        if (!CustomWidgets.valid(c, id)) return
        val blocks = CustomWidgets.read(c, id)
        if (index !in 0 until CustomWidgets.count(blocks)) return
        val module = CustomWidgets.module(blocks, index)
        // A different module means the layout changed after the intent was built, so the tap is
        // dropped.
        if (module != intent.getStringExtra("module")) return
        val store = Store(c)
        if (module == "dhikr") {
            DhikrCatalog.change(c, 1L)
            CustomWidgets.updateAll(c)
            return
        }
        if (module != "stop" && !module.startsWith("silent")) return
        val preset = if (module == "stop") {
            WidgetDuration.stopPreset
        } else {
            // "silent2" selects the preset at index 2; a non-numeric suffix becomes -1, and a
            // missing preset ends handling.
            store.presets().getOrNull(module.removePrefix("silent").toIntOrNull() ?: -1) ?: return
        }
        // The key includes the preset id, so taps on different presets are counted separately.
        val tap = store.tap("custom:$id:$index:${preset.id}")
        if (!tap.fire) {
            L.toast(
                c,
                if (tap.state.count == 1) "دو ضربه دیگر" else "یک ضربه دیگر",
                Toast.LENGTH_SHORT,
            )
            return
        }
        val engine = SilentEngine(c)
        // Tapping the preset of the running session stops it instead of restarting it.
        val stop = preset.isStop || store.session()?.presetId == preset.id
        val error = if (stop) {
            if (engine.stop()) null else "پایان سایلنت تأیید نشد"
        } else engine.start(preset)
        L.toast(
            c,
            error ?: if (stop) "سایلنت آسا پایان یافت" else "سایلنت فعال شد",
        )
        Widgets.updateAll(c)
    }
}
