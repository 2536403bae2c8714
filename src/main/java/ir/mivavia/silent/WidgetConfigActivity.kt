/*
 * Builds the settings screen for one home-screen widget and saves it when the user confirms.
 * onCreate reads the widget id from the launching intent and asks Widgets how many slots it has.
 * It then builds one card per slot with a preset spinner, hour and minute fields, a format
 * spinner, an icon spinner and a live preview, and records each card's controls as a SlotEditor in
 * editors. The theme and opacity controls sit in fields so the save button and onSaveInstanceState
 * can read them. Saving validates every editor in its current on-screen order, passes the result
 * to Store.saveWidget, and returns RESULT_OK with the widget id.
 */
package ir.mivavia.silent

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

class WidgetConfigActivity : LocalActivity() {
    /**
     * Holds the five input controls of one slot card so that save and state-saving can read them
     * without walking the view tree.
     */
    private data class SlotEditor(
        val preset: Spinner, val hours: EditText, val minutes: EditText,
        val format: Spinner, val icon: Spinner,
    )

    /**
     * Set from the launch intent in onCreate; every Store and Widgets call on this screen is keyed
     * by it.
     */
    private var widgetId = 0
    /**
     * Kept in the order the cards are shown on the page, which the reorder callback rewrites; the
     * save button and onSaveInstanceState both read this order.
     */
    private val editors = mutableListOf<SlotEditor>()
    /**
     * Every spinner position on this screen is an index into this list, so it must not change
     * after the spinners are built.
     */
    private var choices = listOf<Preset>()
    /**
     * Nullable because it is only created partway through onCreate; onSaveInstanceState checks for
     * null in case the activity finished early.
     */
    private var theme: Spinner? = null
    private var opacity: SeekBar? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Set first so that any early finish, such as the zero-slot return or the cancel button,
        // reports cancellation to the widget host.
        setResult(Activity.RESULT_CANCELED)
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val count = Widgets.count(this, widgetId)
        // A widget with no slots, for example an invalid id, has nothing to configure, so the
        // screen closes at once.
        if (count == 0) return finish()
        // Type 5 gets CombinedContent defaults here, before any slot values are read.
        if (Widgets.type(this, widgetId) == 5) {
            CombinedContent.defaults(this, widgetId)
        }
        val store = Store(this)
        choices = store.presets() + WidgetDuration.stopPreset
        // Supplies one default preset per slot index and is used when no preset id was saved in
        // the restored state.
        val base = store.widgetBasePresets(widgetId, count)
        // Pending tap state is cleared, tap feedback is cancelled and all widgets are redrawn
        // before the form is shown.
        store.clearTap()
        WidgetTapFeedback.cancel(this)
        Widgets.updateAll(this)

        val root = Ui.column(this)
        // The page column sits inside a ScrollView so that many slot cards can still be reached on
        // small screens.
        val scroll = android.widget.ScrollView(this); val page = Ui.column(this, 22)
        scroll.addView(page); root.addView(scroll)
        Ui.shell(this, root)
        Ui.add(
            page,
            Ui.text(this, "تنظیمات این ویجت", 27f, Ui.ink, true),
        )

        if (Widgets.type(this, widgetId) == 5) {
            Ui.add(
                page, Ui.menu(
                    this, "ویرایش بخش‌های ویجت",
                    "چیدمان ویجت", "widgets",
                ) {
                    startActivity(
                        Intent(this, CombinedEditorActivity::class.java)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
                    )
                },
            )
        }
        Ui.add(
            page, Ui.menu(
                this, "ظاهر این ویجت",
                "زبان، فونت و اندازهٔ بخش‌ها", "widgets",
            ) {
                startActivity(
                    Intent(this, AppearanceActivity::class.java)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
                )
            },
        )
        Ui.add(
            page,
            Ui.text(this, "زمان‌های این ویجت", 21f, Ui.ink, true),
            top = 20,
        )
        Ui.add(
            page,
            Ui.text(
                this,
                "برای هر جایگاه زمان و آیکون انتخاب کنید. سه ضربه روی زمان فعال، سایلنت را متوقف می‌کند.",
                14f, Ui.muted,
            ),
        )
        // The notice only appears while Store reports an active session.
        if (store.session() != null) {
            Ui.add(
                page,
                Ui.text(
                    this,
                    "تایمر فعلی با زمان قبلی ادامه دارد؛ تغییرات از فعال‌سازی بعدی اجرا می‌شوند.",
                    13f, Ui.accent,
                ),
            )
        }
        // Keyed by each slot's original index as a string; the keys stay fixed even after
        // reordering, so the reorder callback can find a card by the key it returns.
        val slotCards = linkedMapOf<String, LinearLayout>()
        for (index in 0 until count) {
            val savedId = state?.getString("slot.$index.preset")
            // A preset id restored from the state bundle takes priority; if it is missing or no
            // longer in choices, the slot falls back to base[index].
            val fallback = choices.firstOrNull { it.id == savedId } ?: base[index]
            // Returns the stored values for this slot and preset, with fallback used when nothing
            // is stored for them.
            val saved = store.widgetSlot(widgetId, index, fallback)
            val box = Ui.card(this, Ui.accents[index % 4])
            Ui.add(
                box,
                Ui.badge(this, "جایگاه ${Core.fa(index + 1)}", Ui.accents[index % 4]),
                top = 0,
            )
            Ui.add(
                box, Ui.text(this, "عملکرد این گزینه", 14f, Ui.ink, true),
                top = 16,
            )

            // These five lists run parallel to choices, so entry i of each one describes
            // choices[i].
            val actionNames = choices.map { if (it.isStop) "پایان سایلنت" else it.title }
            val actionDetails = choices.map {
                if (it.isStop) "سه ضربه • پایان حالت فعال و لغو تایمر"
                else "${Core.fa(it.minutes)} دقیقه • سه ضربه برای شروع"
            }
            val actionIcons = choices.map { if (it.isStop) "■" else if (it.sleep) "☾" else "◷" }
            val actionColors = choices.map {
                if (it.isStop) Ui.rose
                else if (it.sleep) Ui.lavender else Ui.sky
            }
            // An art id of 0 means the entry has no drawable and shows its text icon instead.
            val actionArt = choices.map {
                if (it.isStop) R.drawable.widget_icon_stop_pastel
                else if (it.sleep) R.drawable.widget_icon_moon_pastel else 0
            }
            val preset = Ui.selector(
                this, actionNames, actionDetails, actionIcons, actionColors,
                actionArt,
            ).apply {
                // Automatic view-state restore is turned off; the activity restores the selection
                // from its own bundle keys instead.
                isSaveEnabled = false
                // If the fallback id is not in choices, indexOfFirst gives -1 and the spinner is
                // clamped to the first entry.
                setSelection(choices.indexOfFirst { it.id == fallback.id }.coerceAtLeast(0))
                minimumHeight = Ui.dp(context, 48)
            }
            Ui.add(box, preset)

            val time = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutDirection = L.direction(context)
            }
            // Restored text takes priority over stored minutes; for example 100 stored minutes
            // show as 1 hour and 40 minutes. Field ids come out as 10000 and 10001 for slot 0 and
            // as 10020 and 10021 for slot 2, so no two fields share an id.
            val hours = numberField(
                time, "ساعت",
                state?.getString("slot.$index.hours") ?: Core.fa(saved.minutes / 60),
                10000 + index * 10,
            )
            val mins = numberField(
                time, "دقیقه",
                state?.getString("slot.$index.minutes") ?: Core.fa(saved.minutes % 60),
                10001 + index * 10,
            )
            // The fields cannot take keyboard focus; tapping either one opens the wheel picker,
            // which writes both fields together.
            for (picker in listOf(hours, mins)) {
                picker.isFocusable = false
                picker.isClickable = true
                picker.setOnClickListener {
                    // If the fields do not parse, the picker opens at 30 minutes, which shows as 0
                    // hours and 30.
                    val current = WidgetDuration.parse(
                        hours.text.toString(), mins.text.toString(),
                    ) ?: 30
                    WheelTimePicker.show(
                        this, current / 60, current % 60, true,
                    ) { selectedHours, selectedMinutes ->
                        hours.setText(Core.fa(selectedHours))
                        mins.setText(Core.fa(selectedMinutes))
                    }
                }
            }
            Ui.add(box, time)

            val formatTitle = Ui.text(
                this, "نمایش مدت روی ویجت", 13f, Ui.muted,
            )
            Ui.add(box, formatTitle)
            val format = Ui.selector(
                this,
                listOf("نمایش به دقیقه", "نمایش ساعت و دقیقه"),
                listOf("مثلاً ۱۰۰ دقیقه", "مثلاً ۱:۴۰ ساعت"),
                listOf("◷", "◷"),
            ).apply {
                isSaveEnabled = false
                // Restored state takes priority; otherwise position 1 (hours and minutes) is
                // chosen when the saved slot uses hoursFormat.
                setSelection(if (state != null) state.getInt("slot.$index.format") else if (saved.hoursFormat) 1 else 0)
                minimumHeight = Ui.dp(context, 48)
            }
            Ui.add(box, format)

            Ui.add(
                box,
                Ui.text(this, "شکل آیکون", 14f, Ui.ink, true),
                top = 16,
            )
            val iconNames = WidgetDuration.iconNames
            // "auto" has no drawable; it keeps its text name.
            val iconArt = WidgetDuration.iconKeys.map { key ->
                if (key == "auto") 0 else
                    resources.getIdentifier("widget_icon_${key}_pastel", "drawable", packageName)
            }
            val icon = Ui.selector(this, iconNames, iconArt = iconArt).apply {
                isSaveEnabled = false
                // An icon key that is not in iconKeys gives -1 from indexOf, so the clamp falls
                // back to the first icon.
                setSelection(
                    if (state != null) state.getInt("slot.$index.icon")
                    else WidgetDuration.iconKeys.indexOf(saved.icon).coerceAtLeast(0),
                )
                minimumHeight = Ui.dp(context, 48)
            }
            Ui.add(box, icon)

            val reset = Ui.button(this, "بازگشت به زمان اصلی", Ui.sky) {
                // Resets the fields to the preset's own duration rather than the stored slot
                // value, and picks format 1 for sleep presets and format 0 for the others.
                val original = choices[preset.selectedItemPosition]
                hours.setText(Core.fa(original.minutes / 60))
                mins.setText(Core.fa(original.minutes % 60))
                format.setSelection(if (original.sleep) 1 else 0)
            }

            // Shows what the slot will look like on the widget.
            val preview = Ui.notice(this, "", Ui.mint)
            Ui.add(box, preview)
            // Reads all of this card's controls on each call, so any text or selection change can
            // call it. Stop presets hide the time, format and reset controls.
            fun refreshLayout() {
                val original = choices[preset.selectedItemPosition]
                val visible = if (original.isStop) View.GONE else View.VISIBLE
                time.visibility = visible
                formatTitle.visibility = visible
                format.visibility = visible
                reset.visibility = visible
                // The clamp guards against a spinner that reports no selection (-1).
                val iconName = WidgetDuration.iconKeys[icon.selectedItemPosition.coerceAtLeast(0)]
                preview.background = Ui.surface(
                    this, if (original.isStop) Ui.rose else Ui.mint, 14,
                )
                preview.text = if (original.isStop) {
                    "سه ضربه روی این گزینه: پایان سایلنتِ آسا و لغو تایمر"
                } else {
                    val total = WidgetDuration.parse(
                        hours.text.toString(), mins.text.toString(),
                    )
                    // A null result from parse means the entered duration is invalid, so the
                    // preview shows the allowed range instead.
                    if (total == null) {
                        "مدت معتبر: ۱ دقیقه تا ۱۶۸ ساعت؛ دقیقه بین ۰ و ۵۹"
                    } else {
                        val candidate = original.copy(minutes = total)
                        // When the chosen icon resolves to "auto", the preview shows the duration
                        // as a number in the selected format. Otherwise it shows that icon's name,
                        // found by the icon's position in iconKeys.
                        val appearance = if (WidgetDuration.iconKey(candidate, iconName) == "auto")
                            WidgetDuration.number(
                                candidate, format.selectedItemPosition == 1,
                            )
                        else iconNames[
                            WidgetDuration.iconKeys.indexOf(
                                WidgetDuration.iconKey(candidate, iconName),
                            )
                        ]
                        "روی ویجت: $appearance • " +
                            WidgetDuration.label(
                                candidate, format.selectedItemPosition == 1, iconName,
                            )
                    }
                }
            }

            // Every text change in either field rebuilds the preview, including changes made by
            // setText from the picker, reset or preset switch.
            val previewWatcher = object : android.text.TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int,
                ) {}
                override fun onTextChanged(
                    s: CharSequence?, start: Int, before: Int, count: Int,
                ) { refreshLayout() }
                override fun afterTextChanged(s: android.text.Editable?) {}
            }
            hours.addTextChangedListener(previewWatcher)
            mins.addTextChangedListener(previewWatcher)
            val layoutSync = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: android.widget.AdapterView<*>?,
                    view: View?, position: Int, id: Long,
                ) { refreshLayout() }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
            }
            format.onItemSelectedListener = layoutSync
            icon.onItemSelectedListener = layoutSync

            // Remembers which preset the fields currently hold. The spinner also reports the
            // selection it already shows, for example after layout; that callback only refreshes
            // the preview and does not overwrite restored or typed values.
            var activeAction = fallback.id
            preset.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: android.widget.AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long,
                ) {
                    val selected = choices[position]
                    if (activeAction == selected.id) {
                        refreshLayout()
                        return
                    }
                    activeAction = selected.id
                    // Load the saved values of this slot for the newly chosen preset.
                    val replacement = store.widgetSlot(widgetId, index, selected)
                    hours.setText(Core.fa(replacement.minutes / 60))
                    mins.setText(Core.fa(replacement.minutes % 60))
                    format.setSelection(if (replacement.hoursFormat) 1 else 0)
                    icon.setSelection(
                        WidgetDuration.iconKeys.indexOf(replacement.icon)
                            .coerceAtLeast(0),
                    )
                    refreshLayout()
                }
                override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
            }
            Ui.add(box, reset)
            // The SlotEditor is added in the same loop pass as its card, so editors[i] and the
            // card for slot i match until the user reorders them.
            editors.add(SlotEditor(preset, hours, mins, format, icon))
            slotCards[index.toString()] = box
            refreshLayout()
            Ui.add(page, box, top = 18)
        }

        // A fixed copy in the original slot order; reorder keys are original indexes and are
        // looked up here, while editors itself is rebuilt in the new order.
        val originalEditors = editors.toList()
        // Starts as "0", "1", … and is replaced by each accepted reorder, so the next edit starts
        // from the current arrangement.
        var slotOrder: List<String> = (0 until count).map { it.toString() }
        val reorderSlots = Ui.button(
            this, "جابجایی گزینه‌های ویجت", Ui.sky,
        ) {
            // Each entry is labelled with the title of the preset currently selected on that card.
            BlockOrder.edit(this, slotOrder, { key ->
                val editor = originalEditors[key.toInt()]
                choices[editor.preset.selectedItemPosition].title
            }) { ordered ->
                val first = slotCards.values.minOf { page.indexOfChild(it) }
                slotCards.values.forEach(page::removeView)
                slotOrder = ordered
                editors.clear()
                // Rebuilding editors in this order makes the save button store the slots in their
                // new visible order. The badge at child 0 of each card is renumbered to its new
                // position.
                ordered.forEachIndexed { position, oldKey ->
                    editors.add(originalEditors[oldKey.toInt()])
                    page.addView(slotCards.getValue(oldKey), first + position)
                    ((slotCards.getValue(oldKey).getChildAt(0)) as TextView).text =
                        L.tr(this, "جایگاه ${Core.fa(position + 1)}")
                }
            }
        }
        // Places the reorder button directly above the first slot card. Cards are later reinserted
        // from their own lowest index, so the button stays above them.
        val firstCard = slotCards.values.minOf { page.indexOfChild(it) }
        page.addView(reorderSlots, firstCard, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = Ui.dp(this@WidgetConfigActivity, 12) })

        if (Widgets.type(this, widgetId) == 5) {
            Ui.add(
                page,
                Ui.button(
                    this, "شهر، تقویم و یادآورها", Ui.mint,
                ) { startActivity(Intent(this, CalendarActivity::class.java)) },
            )
        }
        Ui.add(
            page,
            Ui.text(this, "ظاهر ویجت", 18f, Ui.ink, true),
            top = 20,
        )
        // Each widget keeps its own theme and opacity.
        Ui.add(
            page,
            Ui.notice(
                this, "تغییر اندازه: روی ویجت در صفحهٔ اصلی نگه دارید و لبه‌های پایین یا کناره‌ها را بکشید.",
                Ui.sky),
        )
        theme = Ui.selector(
            this, Widgets.themes,
            colors = listOf(
                Ui.sky, Ui.mint, Ui.sky, Ui.lavender),
        ).apply {
            isSaveEnabled = false
            // The order is the restored bundle value, then this widget's stored theme, then the
            // global theme (default 3). Stored values are clamped to the valid range of
            // Widgets.themes.
            setSelection(
                if (state != null) state.getInt("theme")
                // Falls back to the global theme.
                else store.prefs.getInt(
                    "widget.$widgetId.theme",
                    store.prefs.getInt("theme", Widgets.DEFAULT_THEME),
                ).coerceIn(0, Widgets.themes.lastIndex))
            minimumHeight = Ui.dp(context, 50)
        }
        Ui.add(page, theme!!)
        val opacityLabel = Ui.badge(this, "", Ui.lavender)
        opacity = SeekBar(this).apply {
            isSaveEnabled = false
            // Progress 0..65 stands for 30..95 percent; a stored 80 becomes progress 50, and
            // values outside 30..95 are clamped first.
            max = 65
            progress = if (state != null) state.getInt("opacity")
            else store.prefs.getInt("widget.$widgetId.opacity", 80).coerceIn(30, 95) - 30
        }
        fun refreshOpacity() {
            // The +30 turns progress back into the percentage shown and saved.
            opacityLabel.text = "تیرگی شیشه: ${Core.fa(opacity!!.progress + 30)}٪"
        }
        refreshOpacity()
        opacity!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = refreshOpacity()
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        Ui.add(page, opacityLabel)
        Ui.add(page, opacity!!, minHeight = 48)
        Ui.add(
            page,
            Ui.notice(
                this,
                "برای شروع و برای پایان سایلنت، روی گزینهٔ مربوط سه بار بزنید؛ پس از هر ضربه ۳ ثانیه فرصت دارید.",
                Ui.sky,
            ),
        )
        Ui.add(
            page,
            Ui.button(this, "ذخیرهٔ زمان‌ها و ویجت") {
                // The widget may have been removed meanwhile; do not save over it.
                if (Widgets.count(this, widgetId) != count) {
                    L.toast(this, "این ویجت حذف شده است؛ دوباره آن را اضافه کنید.")
                    finish()
                    return@button
                }
                // Every editor is checked, so all invalid fields get an error message, but focus
                // goes only to the first invalid field.
                var firstError: EditText? = null
                val validated = editors.mapNotNull { editor ->
                    editor.hours.error = null
                    editor.minutes.error = null
                    val selected = choices[editor.preset.selectedItemPosition]
                    // Stop presets skip duration parsing and are saved with a fixed total of 1.
                    val total = if (selected.isStop) 1 else WidgetDuration.parse(
                        editor.hours.text.toString(), editor.minutes.text.toString())
                    if (total == null) {
                        editor.minutes.error =
                            L.tr(this, "ساعت ۰ تا ۱۶۸، دقیقه ۰ تا ۵۹؛ مجموع ۱ دقیقه تا ۱۶۸ ساعت")
                        if (firstError == null) firstError = editor.minutes
                        null
                    } else {
                        WidgetSlotConfig(
                            selected.id, total, editor.format.selectedItemPosition == 1,
                            WidgetDuration.iconKeys[editor.icon.selectedItemPosition],
                        )
                    }
                }
                // mapNotNull drops invalid slots, so returning here ensures saveWidget never gets
                // a list shorter than the slot count.
                if (firstError != null) {
                    firstError!!.requestFocus()
                    return@button
                }
                // The result is only set and the screen only closed after saveWidget returns
                // without throwing.
                try {
                    store.saveWidget(widgetId, validated, theme!!.selectedItemPosition, opacity!!.progress + 30)
                    Widgets.updateAll(this)
                    setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                    finish()
                } catch (error: Exception) {
                    // On failure the screen stays open with the entered values, and the
                    // exception's message is shown when there is one.
                    L.toast(this, error.message ?: "ذخیره انجام نشد؛ دوباره تلاش کنید.")
                }
            },
            top = 20,
        )
        // Closing here leaves the RESULT_CANCELED set at the start of onCreate.
        Ui.add(page, Ui.button(this, "انصراف", Ui.sky) { finish() })
    }

    /**
     * Adds a labelled number field to the row with an equal share of its width and returns the
     * EditText, which is the result of apply passed out through let.
     */
    private fun numberField(
        row: LinearLayout, label: String, value: String, idValue: Int,
    ) = Ui.column(this).let { column ->
        EditText(this).apply {
            id = idValue
            isSaveEnabled = false
            inputType = InputType.TYPE_CLASS_NUMBER
            // Accepts ASCII, Arabic-Indic and Extended Arabic-Indic digits; WidgetDuration.parse
            // reads the text that results.
            keyListener = DigitsKeyListener.getInstance("0123456789۰۱۲۳۴۵۶۷۸۹٠١٢٣٤٥٦٧٨٩")
            setSingleLine(true); setText(value); setTextColor(Ui.ink)
            textSize = 23f
            gravity = Gravity.CENTER
            textDirection = View.TEXT_DIRECTION_LTR
            Ui.input(this)
            textSize = 23f; gravity = Gravity.CENTER
            textDirection = View.TEXT_DIRECTION_LTR
            contentDescription = label
            // Select-all on focus lets a new value replace the old one instead of being appended
            // to it.
            setSelectAllOnFocus(true)
            Ui.add(
                column, Ui.text(this@WidgetConfigActivity, label, 14f, Ui.muted).apply { labelFor = idValue },
                top = 0,
            )
            // The label is added above the field and linked to it through labelFor, so
            // accessibility services read the label for this field.
            Ui.add(column, this, 54, 4)
            row.addView(
                column,
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = Ui.dp(context, 4)
                    marginEnd = Ui.dp(context, 4)
                },
            )
        }
    }

    /**
     * Keys are written by current position in editors, so after a reorder slot n holds the values
     * of the card now shown nth. onCreate reads the same keys back.
     */
    override fun onSaveInstanceState(out: Bundle) {
        editors.forEachIndexed { index, editor ->
            out.putString("slot.$index.preset", choices[editor.preset.selectedItemPosition].id)
            out.putString("slot.$index.hours", editor.hours.text.toString())
            out.putString("slot.$index.minutes", editor.minutes.text.toString())
            out.putInt("slot.$index.format", editor.format.selectedItemPosition)
            out.putInt("slot.$index.icon", editor.icon.selectedItemPosition)
        }
        // Saves the raw spinner position and seek-bar progress; onCreate applies them without
        // clamping.
        theme?.let { out.putInt("theme", it.selectedItemPosition) }
        opacity?.let { out.putInt("opacity", it.progress) }
        super.onSaveInstanceState(out)
    }
}
