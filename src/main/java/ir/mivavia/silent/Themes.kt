/*
 * Maps the stored theme key to global colors in Ui and lets the user pick a theme. apply finds the
 * key's index and fills Ui's ink, muted, accent, background, sky and border fields. picker saves
 * the choice, calls apply, then recreates the activity so its views rebuild with the new colors.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.Context
import android.graphics.Color

object Themes {
    val keys = listOf("soft","midnight","pastel","ocean","calm","mystic","tazhib","mosque")
    val names = listOf("روشن و برجسته","شب شیشه\u200cای","روشن پاستیلی","دریایی","آرامش","عرفانی","تذهیب","مسجدی")
    fun apply(c: Context) {
        // A missing or unknown key gives indexOf -1, which is clamped to 0, so it falls back to
        // "soft".
        val i = keys.indexOf(Store(c).prefs.getString("app.theme","pastel")).coerceAtLeast(0)
        // Both arrays are indexed in parallel with keys, so a new theme needs an entry at the same
        // position in each.
        val borderAccent = intArrayOf(-12424043,-4873217,-10467877,-13010490,-15300745,-8563034,-7706329,-15238279)
        val tint = intArrayOf(-2167308,-13356457,-1516295,-2821897,-2101276,-1122061,-726839,-2691350)
        Ui.dark = keys[i]=="midnight"
        Ui.ink = if (Ui.dark) -985601 else -14540732
        Ui.muted = if (Ui.dark) -4930083 else -8948587
        Ui.accent = borderAccent[i]
        Ui.lavender = tint[i]
        Ui.bg = Ui.blend(Ui.lavender, Color.WHITE, .70f)
        Ui.sky = Ui.blend(Ui.lavender, -2298885, .55f)
        Ui.border = Ui.blend(Ui.lavender, Ui.accent, .12f)
        // Midnight and pastel replace the blended colors with fixed values.
        if (Ui.dark) { Ui.bg = -15393481; Ui.sky = -14074784; Ui.border = -11378302 }
        else if (keys[i]=="pastel") { Ui.bg = -526593; Ui.lavender = -1119233; Ui.sky = -1511425; Ui.border = -1448200 }
    }
    /**
     * commit writes synchronously, so the new key is stored before apply rereads it and before
     * recreate rebuilds the screen.
     */
    fun picker(c: Activity) { GlassDialog(c).setTitle("تم برنامه").setSingleChoiceItems(names.map { L.tr(c,it) }.toTypedArray(),keys.indexOf(Store(c).prefs.getString("app.theme","pastel")),{d,i->Store(c).prefs.edit().putString("app.theme",keys[i]).commit();apply(c);d.dismiss();c.recreate()}).setNegativeButton("انصراف",null).show() }
}
