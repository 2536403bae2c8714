/*
 * Renders one widget piece as an ordinary Android view for a preview. It picks a layout by mode
 * and fills it as RemoteViews through CombinedContent.preview, then applies it into a FrameLayout.
 * Every view is made non-interactive, and the result is wrapped in a frame whose background comes
 * from the widget's theme.
 */
package ir.mivavia.silent

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews

object CalendarPiecePreview {
  /**
   * Any mode other than "dates" or "hero" gets 72.
   */
  fun height(mode: String) = when (mode) { "dates" -> 52; "hero" -> 100; else -> 72 }

  /**
   * Modes in CalendarAdditions.modes are compatible with each other; any other mode is compatible
   * only with itself.
   */
  fun compatible(mode: String): List<String> = if (mode in CalendarAdditions.modes) CalendarAdditions.modes else listOf(mode)

  fun create(c: Context, id: Int, piece: CalendarPiece, width: Int): View {
    // Only theme 3 counts as light; it switches to a darker text color and the pastel settings
    // icon.
    val light = Store(c).prefs.getInt("widget.$id.theme", Widgets.DEFAULT_THEME) == 3
    val fg = if (light) 0xff49355f.toInt() else Color.WHITE
    val layout = when (piece.mode) {
      "dates" -> R.layout.part_combined_1_1_0
      "hero" -> R.layout.part_combined_1_1_1
      else -> R.layout.calendar_added_row
    }
    val view = CombinedContent.preview(c, id, width, 420) {
      val row = RemoteViews(c.packageName, layout)
      when (piece.mode) {
        "dates" -> {
          CombinedContent.bindDates(c, id, row)
          row.setImageViewResource(R.id.widget_settings, if (light) R.drawable.ic_settings_pastel else R.drawable.ic_settings_white)
        }
        "hero" -> {
          CombinedContent.bindClock(c, id, row)
          CombinedContent.bindHero(c, id, row)
          row.setViewVisibility(R.id.calendar_clock_box, View.VISIBLE)
          row.setTextViewText(R.id.calendar_place, CalendarData(c).place().name)
          row.setTextColor(R.id.calendar_place, fg)
        }
        "timer" -> {
          // For example, "a:5" gives 5 and "7" gives 7, "upper" or "lower" gives this widget's id,
          // and anything else unparseable gives -1.
          val target = piece.key.removePrefix("a:").toIntOrNull() ?: if (piece.key == "upper" || piece.key == "lower") id else -1
          CountdownWidget.bindCells(c, target, row, R.id.calendar_added_cells, fg, true)
        }
        else -> CalendarRows.bind(c, id, row, R.id.calendar_added_cells, piece.mode, fg)
      }
      row
    }

    val root = view.apply(c, FrameLayout(c))
    // Recursively clears click, long-click, focus and accessibility so the preview never reacts to
    // touches.
    makePassive(root)

    // Clamping keeps the index inside the four-drawable array, so a stored 9 shows lavender.
    val themeId = Store(c).prefs.getInt("widget.$id.theme", Widgets.DEFAULT_THEME).coerceIn(0, 3)
    val frame = FrameLayout(c).apply {
      tag = "widget-native-${piece.key}"
      background = c.getDrawable(arrayOf(R.drawable.widget_glass, R.drawable.widget_green, R.drawable.widget_smoke, R.drawable.widget_lavender)[themeId])
      clipToOutline = true
      addView(root, FrameLayout.LayoutParams(-1, -1))
    }
    return frame
  }

  private fun makePassive(v: View) {
    v.isClickable = false
    v.isLongClickable = false
    v.isFocusable = false
    v.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    if (v is ViewGroup) for (i in 0 until v.childCount) makePassive(v.getChildAt(i))
  }
}
