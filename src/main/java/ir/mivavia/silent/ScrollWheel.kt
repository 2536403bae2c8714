package ir.mivavia.silent

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.widget.NumberPicker
import android.widget.TextView

/** یک NumberPicker با تم روشن/تاریک که اسکرولش را به والد نمی‌سپارد. */
class ScrollWheel(c: Context, small: Boolean = false) : NumberPicker(
    // تم صریح بر اساس حالت تاریک و اندازهٔ چرخ.
    ContextThemeWrapper(c, if (Ui.dark) (if (small) R.style.DarkWheelMonthTheme else R.style.DarkWheelTheme)
        else (if (small) R.style.WheelMonthTheme else R.style.WheelTheme))
) {
    init {
        // Keeps the inner text field from taking focus, so the wheel only scrolls and is never
        // edited.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        // The text colour and divider height setters exist only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            textColor = Ui.ink
            setSelectionDividerHeight(Ui.dp(c, 1))
        }
        textSizeCompat(DisplayScale.sp(c, if (small) 16f else 23f))
    }

    /**
     * اندازهٔ متن را به پیکسل تنظیم می‌کند؛ روی نسخه‌های پیش از ۲۹
     * رنگ و اندازهٔ کودک‌های TextView مستقیم عوض می‌شود.
     */
    fun textSizeCompat(pixels: Float) {
        if (Build.VERSION.SDK_INT >= 29) {
            setTextSize(pixels)
            return
        }
        // Below API 29 there is no text-size setter, so each existing TextView child is restyled
        // directly.
        for (i in 0 until childCount) {
            (getChildAt(i) as? TextView)?.run {
                setTextColor(Ui.ink)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels)
            }
        }
    }

    /** اسکرول را به یک ScrollView پدر نمی‌سپارد. */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // On touch down, parents are asked not to intercept, so an enclosing ScrollView can't
            // steal a vertical drag. Up or cancel hands scrolling back.
            MotionEvent.ACTION_DOWN -> parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        return super.dispatchTouchEvent(event)
    }
}
