/*
 * Lets the user pick a place for prayer times from an offline catalog filtered by country, region
 * and typed text, or from a GPS fix or typed coordinates, then returns or saves it. All catalog
 * work runs on one background thread, and results come back to the main thread through a Handler.
 * A generation counter lets each callback drop itself if a newer request or destruction has
 * happened since. The catalog opens in onCreate, which sets ready; loadRegions then fills the
 * region spinner and starts a search, and load fetches 80-row pages.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.Executors

class PlaceSearchActivity : LocalActivity() {
    /**
     * Single-threaded, so opening the catalog, each query and the final close run strictly in the
     * order they were submitted, never two at once.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null until the background constructor in onCreate returns; loadRegions and load dereference
     * it with !!, which holds because both run only after ready is set.
     */
    private var catalog: PlaceCatalog? = null
    /**
     * Country code; it falls back to IR when the saved value is absent from
     * PlaceCatalog.countries, so indexOf on that list never returns -1 for the country spinner.
     */
    private var country = "IR"
    /**
     * Region key (the first of a regions pair), or null for all regions; it is cleared whenever
     * the country changes.
     */
    private var admin: String? = null
    private var regionValues = listOf<Pair<String, String>>()
    /**
     * The list adapter reads this directly, so every change is made on the main thread and
     * followed by notifyDataSetChanged.
     */
    private val entries = mutableListOf<PlaceEntry>()
    /**
     * Bumped by load, schedule, loadRegions and onDestroy. A search result is applied only if the
     * value it captured still matches, so results from superseded searches are dropped.
     */
    private var generation = 0
    private var total = 0
    /**
     * The debounced search currently queued on handler; it is kept so a newer keystroke or an
     * explicit load can remove it.
     */
    private var pending = Runnable {}
    private var destroyed = false
    /**
     * False until the catalog opens, and it stays false if opening fails. The listeners check it,
     * so earlier input only updates state.
     */
    private var ready = false
    /**
     * Reset before each new region adapter is attached, so the first selection callback after that
     * runs a search even when the key is unchanged.
     */
    private var firstRegion = true

    private lateinit var query: EditText
    private lateinit var region: Spinner
    private lateinit var list: ListView
    private lateinit var status: TextView
    private lateinit var more: Button

    /**
     * Restores country, admin and query from saved state, falling back to the stored preference
     * for country. It builds the view tree in code, wires the listeners, and then opens the
     * catalog in the background. No search starts until that step posts back.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        country = state?.getString("country")
            ?: Store(this).prefs.getString("places.country", "IR")!!
        if (country !in PlaceCatalog.countries) country = "IR"
        admin = state?.getString("admin")

        val root = Ui.column(this)
        val content = Ui.column(this, 16)
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = L.direction(context)
            gravity = Gravity.CENTER_VERTICAL
            addView(
                Ui.text(this@PlaceSearchActivity, "شهرها و روستاها", 21f, Ui.ink, true),
                LinearLayout.LayoutParams(0, -2, 1f)
            )
            addView(Ui.button(this@PlaceSearchActivity, "بازگشت", Ui.sky) { finish() })
        }
        Ui.add(content, header, top = 0)
        query = EditText(this).apply {
            Ui.input(this)
            setSingleLine()
            textSize = 15f
            hint = L.tr(context, "نام شهر یا روستا")
            filters = arrayOf(InputFilter.LengthFilter(100))
            setText(state?.getString("query").orEmpty())
        }
        Ui.add(content, query)
        val filters = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = L.direction(context)
        }
        // Labels are the platform display names of each code in the app language. They keep the
        // order of PlaceCatalog.countries, so a spinner index maps straight back to a code.
        val countrySpinner = picker(PlaceCatalog.countries.map {
            java.util.Locale("", it).getDisplayCountry(
                java.util.Locale.forLanguageTag(L.code(this@PlaceSearchActivity))
            )
        })
        // Set before the listener is attached below. If the spinner then reports this initial
        // selection, country already equals next and nothing reloads.
        countrySpinner.setSelection(PlaceCatalog.countries.indexOf(country))
        // Holds only the all-regions label until loadRegions replaces its adapter.
        region = picker(listOf("همهٔ استان‌ها"))
        filters.addView(countrySpinner, LinearLayout.LayoutParams(0, -2, 1f))
        filters.addView(region, LinearLayout.LayoutParams(0, -2, 1f))
        Ui.add(content, filters, top = 4)
        status = Ui.text(this, "در حال آماده‌سازی فهرست آفلاین…", 12f, Ui.muted)
        Ui.add(content, status, top = 4)
        root.addView(content)

        list = ListView(this).apply {
            divider = null
            clipToPadding = false
            setPadding(Ui.dp(context, 16), 0, Ui.dp(context, 16), 0)
            // getView ignores old and builds a new row every time, so row views are not recycled.
            adapter = object : BaseAdapter() {
                override fun getCount() = entries.size
                override fun getItem(position: Int) = entries[position]
                override fun getItemId(position: Int) = entries[position].id
                override fun getView(position: Int, old: View?, parent: ViewGroup): View {
                    val item = entries[position]
                    val row = Ui.column(this@PlaceSearchActivity, 12).apply {
                        background = Ui.surface(
                            context,
                            if (position % 2 == 0) Ui.sky else Ui.lavender,
                            16
                        )
                    }
                    Ui.add(row, Ui.text(context, item.label(L.code(context)), 17f, Ui.ink, true), top = 0)
                    // Joins region and district, dropping blanks and duplicates; a region and
                    // district that are both "X" show as "X" once. When both are blank, the
                    // country name is looked up in countryNames at the index of item.country in
                    // countries.
                    val sub = listOf(item.region, item.district)
                        .filter { it.isNotBlank() }
                        .distinct()
                        .joinToString(" • ")
                    Ui.add(
                        row,
                        Ui.text(
                            context,
                            sub.ifBlank { L.tr(context, PlaceCatalog.countryNames[PlaceCatalog.countries.indexOf(item.country)]) },
                            12f,
                            Ui.muted
                        ),
                        top = 2
                    )
                    // Locale.US keeps the decimal point ASCII; four decimals give, for example,
                    // "35.6892, 51.3890  ·  " followed by the zone.
                    val coordinates = String.format(
                        Locale.US,
                        "%.4f, %.4f  ·  %s",
                        item.latitude,
                        item.longitude,
                        item.zone
                    )
                    Ui.add(
                        row,
                        Ui.text(context, coordinates, 11f, Ui.muted).apply { textDirection = View.TEXT_DIRECTION_LTR },
                        top = 2
                    )
                    // The FrameLayout wrapper exists so the row can carry a bottom margin that
                    // spaces the cards apart.
                    return FrameLayout(context).apply {
                        addView(row, FrameLayout.LayoutParams(-1, -2).apply { bottomMargin = Ui.dp(context, 6) })
                    }
                }
            }
            setOnItemClickListener { _, _, index, _ -> confirm(entries[index]) }
        }
        root.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))

        val footer = Ui.column(this, 12)
        // Appends the next page, starting at offset entries.size.
        more = Ui.button(this, "نمایش بیشتر", Ui.sky) { load(true) }.apply {
            visibility = View.GONE
        }
        Ui.add(footer, more, top = 0)
        val actions = LinearLayout(this).apply {
            addView(
                Ui.button(this@PlaceSearchActivity, "GPS", Ui.mint) {
                    // The result returns with request code 90 and is handled in onActivityResult.
                    startActivityForResult(
                        Intent(this@PlaceSearchActivity, LocationActivity::class.java)
                            .putExtra("returnOnly", true)
                            .putExtra("requestNow", true),
                        90
                    )
                },
                LinearLayout.LayoutParams(0, -2, 1f)
            )
            addView(
                Ui.button(this@PlaceSearchActivity, "مختصات دلخواه", Ui.lavender) { manual() },
                LinearLayout.LayoutParams(0, -2, 1f)
            )
        }
        Ui.add(footer, actions, top = 4)
        val credit = Ui.text(
            this,
            "داده: GeoNames • شهر، روستا و محله؛ اگر مکانتان پیدا نشد از GPS استفاده کنید.",
            11f,
            Ui.muted
        )
        // Tapping the credit line shows the data source and license links.
        credit.setOnClickListener {
            GlassDialog(this)
                .setTitle("GeoNames · CC BY 4.0")
                .setMessage(
                    "https://www.geonames.org\n" +
                        "https://creativecommons.org/licenses/by/4.0/\n" +
                        L.tr(credit.context, "این فهرست ممکن است برای بعضی روستاها نام محلی یا اطلاعات کامل نداشته باشد.")
                )
                .setPositiveButton("تأیید", null)
                .show()
        }
        Ui.add(footer, credit, top = 3)
        root.addView(footer)
        Ui.shell(this, root)

        // A real country change clears admin and reloads regions, but only once the catalog is
        // ready. Before that, the new country is only stored, and the first loadRegions picks it
        // up.
        countrySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                val next = PlaceCatalog.countries[index]
                if (country != next) {
                    country = next
                    admin = null
                    if (ready) loadRegions()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Every keystroke restarts the debounce. Before ready, nothing is queued, and the
            // first search reads the field anyway.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (ready) schedule()
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })

        // Opens the catalog off the main thread. On failure the status line reports it and ready
        // stays false, so only GPS and manual entry keep working. The destroyed checks keep the
        // callbacks from touching views after onDestroy.
        worker.execute {
            try {
                catalog = PlaceCatalog(applicationContext)
                handler.post {
                    if (!destroyed) {
                        ready = true
                        loadRegions()
                    }
                }
            } catch (e: Exception) {
                handler.post {
                    if (!destroyed) {
                        status.text = L.tr(this, "فهرست آماده نشد؛ GPS و مختصات دلخواه در دسترس‌اند.")
                    }
                }
            }
        }
    }

    /**
     * Builds a styled Spinner over fixed labels. The closed view appends a caret and the dropdown
     * rows get a solid background. loadRegions calls this only to borrow the adapter.
     */
    private fun picker(labels: List<String>) = Spinner(this).apply {
        background = Ui.surface(context, Ui.lavender, 14)
        minimumHeight = Ui.dp(context, 48)
        setPopupBackgroundDrawable(ColorDrawable(Ui.bg))
        adapter = object : BaseAdapter() {
            override fun getCount() = labels.size
            override fun getItem(position: Int) = labels[position]
            override fun getItemId(position: Int) = position.toLong()
            private fun label(position: Int, dropdown: Boolean) = Ui.text(
                this@PlaceSearchActivity,
                labels[position] + if (dropdown) "" else "  ⌄",
                14f,
                Ui.ink,
                true
            ).apply {
                setPadding(
                    Ui.dp(context, 10),
                    Ui.dp(context, 10),
                    Ui.dp(context, 10),
                    Ui.dp(context, 10)
                )
                minHeight = Ui.dp(context, 48)
                if (dropdown) setBackgroundColor(Ui.bg)
                maxLines = 2
                ellipsize = android.text.TextUtils.TruncateAt.END
            }

            override fun getView(position: Int, old: View?, parent: ViewGroup) = label(position, false)
            override fun getDropDownView(position: Int, old: View?, parent: ViewGroup) = label(position, true)
        }
    }

    /**
     * Clears the results and fetches the region pairs and total place count for the captured
     * country in the background. It then rebuilds the region spinner and starts a search. Success
     * is checked against country; owned is used only for the error path.
     */
    private fun loadRegions() {
        val owned = ++generation
        val selectedCountry = country
        entries.clear()
        (list.adapter as BaseAdapter).notifyDataSetChanged()
        more.visibility = View.GONE
        worker.execute {
            try {
                val regions = catalog!!.regions(selectedCountry)
                val count = catalog!!.count(selectedCountry)
                handler.post {
                    // Drops the result if the activity is gone or the country has changed since
                    // this request started. Without this check, a slow query for an old country
                    // could replace the current list.
                    if (destroyed || selectedCountry != country) return@post
                    regionValues = regions
                    total = count
                    firstRegion = true
                    region.adapter = picker(
                        listOf("همهٔ استان‌ها") + regions.map { it.second }
                    ).adapter
                    // Index 0 is all regions, so a region's spinner index is its list index plus
                    // one; if admin matches regions[2], the selection is 3. An admin that is not
                    // found gives -1 + 1 = 0, and a null admin falls back to 0 through takeIf.
                    region.setSelection(
                        (regions.indexOfFirst { it.first == admin } + 1).coerceAtLeast(0)
                            .takeIf { admin != null } ?: 0
                    )
                    region.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                            // Index 0 gives getOrNull(-1), which is null, meaning all regions.
                            val value = regions.getOrNull(index - 1)?.first
                            // After the first callback, reselecting the current region does
                            // nothing, so the search is not restarted.
                            if (firstRegion) firstRegion = false
                            else if (admin == value) return
                            admin = value
                            load()
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                    }
                    // Starts the search at once. If the spinner then fires its first callback,
                    // that load supersedes this one through generation.
                    load()
                }
            } catch (e: Exception) {
                showError(owned)
            }
        }
    }

    /**
     * Debounces typing. The bump drops any in-flight result, the old pending search is cancelled,
     * and a new one runs 280 ms later, so quick typing yields a single search after a pause.
     */
    private fun schedule() {
        generation++
        handler.removeCallbacks(pending)
        pending = Runnable { load() }
        handler.postDelayed(pending, 280)
    }

    /**
     * Snapshots country, admin, text and offset on the main thread so the background query sees
     * one consistent set. A fresh search clears the list and starts at 0, and append continues
     * from entries.size. The more button stays disabled until the result arrives, which blocks
     * duplicate page requests.
     */
    private fun load(append: Boolean = false) {
        if (!ready) return
        // An explicit load cancels any queued debounced search, so the same query does not run
        // twice.
        handler.removeCallbacks(pending)
        val owned = ++generation
        val selectedCountry = country
        val selectedAdmin = admin
        val text = query.text.toString()
        val offset = if (append) entries.size else 0
        more.isEnabled = false
        status.text = L.tr(this, "در حال جست‌وجو…")
        if (!append) {
            entries.clear()
            (list.adapter as BaseAdapter).notifyDataSetChanged()
            more.visibility = View.GONE
        }
        worker.execute {
            try {
                // One extra row tells whether a further page exists.
                val rows = catalog!!.search(selectedCountry, selectedAdmin, text, 81, offset)
                handler.post {
                    if (destroyed || owned != generation) return@post
                    // Only 80 rows are kept. At offset 80, 81 returned rows add 80 and show the
                    // button again, while 30 rows add 30 and hide it.
                    entries += rows.take(80)
                    (list.adapter as BaseAdapter).notifyDataSetChanged()
                    more.isEnabled = true
                    more.visibility = if (rows.size > 80) View.VISIBLE else View.GONE
                    status.text = L.tr(this,
                        if (entries.isEmpty()) "مکانی پیدا نشد؛ نام دیگر، حروف لاتین یا GPS را امتحان کنید."
                        else "${L.num(this, entries.size)} نتیجهٔ نمایش‌داده‌شده • ${L.num(this, total)} مکان در کشور"
                    )
                    // Scrolls to the top only for a fresh search, so appending keeps the user's
                    // place.
                    if (!append) list.setSelection(0)
                }
            } catch (e: Exception) {
                showError(owned)
            }
        }
    }

    /**
     * Called from the worker thread, so it posts to the main thread. The message appears only if
     * the failed request is still current, and more is re-enabled for a retry.
     */
    private fun showError(owned: Int) {
        handler.post {
            if (!destroyed && owned == generation) {
                status.text = L.tr(this, "جست‌وجو انجام نشد؛ دوباره تلاش کنید.")
                more.isEnabled = true
            }
        }
    }

    /**
     * Lists region, district, zone and five-decimal coordinates, skipping blanks. Confirming
     * passes the place built for the current language, plus its catalog id, to choose.
     */
    private fun confirm(item: PlaceEntry) {
        val currentLanguage = L.code(this)
        GlassDialog(this)
            .setTitle(item.label(currentLanguage))
            .setMessage(
                listOf(
                    item.region,
                    item.district,
                    item.zone,
                    String.format(java.util.Locale.US, "%.5f, %.5f", item.latitude, item.longitude)
                ).filter { it.isNotBlank() }.joinToString("\n")
            )
            .setPositiveButton("انتخاب") { _, _ ->
                choose(item.prayer(L.code(this)), item.id)
            }
            .setNegativeButton("انصراف", null)
            .show()
    }

    /**
     * With returnOnly, it sends the place back as extras, built on a copy of the GPS fix intent
     * when there is one, and finishes without saving. Otherwise a GPS fix goes to GpsPlace.save
     * with its accuracy and time. Any other choice is saved as the calendar place, and the source
     * is recorded as geonames or manual depending on geoId. Any exception shows a toast and keeps
     * the screen open.
     */
    private fun choose(selected: PrayerPlace, geoId: Long? = null, fix: Intent? = null) {
        if (intent.getBooleanExtra("returnOnly", false)) {
            setResult(Activity.RESULT_OK, (fix?.let { Intent(it) } ?: Intent()).apply {
                putExtra("name", selected.name)
                putExtra("lat", selected.latitude)
                putExtra("lon", selected.longitude)
                putExtra("zone", selected.zone)
            })
            finish()
            return
        }
        try {
            if (fix != null) {
                GpsPlace.save(
                    this,
                    selected,
                    fix.getFloatExtra("accuracy", 0f),
                    fix.getLongExtra("time", 0L)
                )
            } else {
                AutoLocationService.disable(this)
                // Passes the current lunarAdjust value back in, so only the place changes.
                CalendarData(this).savePlace(selected, CalendarData(this).lunarAdjust())
                Store(this).prefs.edit()
                    .putString("places.country", country)
                    .putString(
                        "calendar.locationSource",
                        if (geoId == null) "manual" else "geonames"
                    )
                    .apply()
            }
            L.toast(this, "موقعیت ذخیره شد؛ اوقات شرعی به‌روز شد")
            finish()
        } catch (e: Exception) {
            L.toast(this, "نام، مختصات و منطقهٔ زمانی معتبر وارد کنید.")
        }
    }

    /**
     * Opens a dialog prefilled from the saved place. The positive button gets its listener in
     * onShowListener, replacing the default dismiss, so invalid input leaves the dialog open.
     */
    private fun manual() {
        val place = CalendarData(this).place()
        val content = Ui.column(this, 16)
        fun field(label: String, value: String) = EditText(this).apply {
            Ui.input(this)
            setSingleLine()
            hint = L.tr(context, label)
            setText(value)
            Ui.add(content, Ui.text(context, label, 12f, Ui.muted))
            Ui.add(content, this, top = 3)
        }
        val name = field("نام شهر", place.name)
        val latitude = field("عرض جغرافیایی", place.latitude.toString())
        val longitude = field("طول جغرافیایی", place.longitude.toString())
        val zone = field("منطقهٔ زمانی", place.zone)
        // Persian and Arabic-Indic digits and the Arabic decimal separator become ASCII before parsing.
        fun number(text: String) = text.trim().map { ch ->
            when (ch) {
                in '۰'..'۹' -> '0' + (ch - '۰')
                in '٠'..'٩' -> '0' + (ch - '٠')
                '٫' -> '.'
                else -> ch
            }
        }.joinToString("").toDouble()
        val dialog = GlassDialog(this)
            .setTitle("مختصات دلخواه")
            .setView(ScrollView(this).apply { addView(content) })
            .setPositiveButton("انتخاب", null)
            .setNegativeButton("انصراف", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                try {
                    PrayerPlace(
                        name.text.toString().trim(),
                        number(latitude.text.toString()),
                        number(longitude.text.toString()),
                        zone.text.toString().trim()
                    ).also {
                        // Rejects a blank name, a latitude outside ±89 and a longitude outside
                        // ±180, and ZoneId.of throws on an unknown zone. These failures and
                        // number-parse errors all land in the catch, which marks the latitude
                        // field.
                        require(it.name.isNotBlank() && it.latitude in -89.0..89.0 && it.longitude in -180.0..180.0)
                        ZoneId.of(it.zone)
                        choose(it)
                        // choose finishes on success. If saving failed, isFinishing is false and
                        // the dialog stays open for correction.
                        if (isFinishing) dialog.dismiss()
                    }
                } catch (e: Exception) {
                    latitude.error = L.tr(this, "نام، مختصات و منطقهٔ زمانی معتبر وارد کنید.")
                }
            }
        }
        dialog.show()
    }

    @Deprecated("Activity result API")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        if (code == 90 && result == Activity.RESULT_OK && data != null) {
            choose(
                PrayerPlace(
                    data.getStringExtra("name") ?: "موقعیت من",
                    data.getDoubleExtra("lat", Double.NaN),
                    data.getDoubleExtra("lon", Double.NaN),
                    data.getStringExtra("zone") ?: "Asia/Tehran"
                ),
                fix = data
            )
        }
    }

    /**
     * Saves the filters and query so a recreated activity restores them in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("country", country)
        outState.putString("admin", admin)
        outState.putString("query", query.text.toString())
        super.onSaveInstanceState(outState)
    }

    /**
     * destroyed and the generation bump make any already-posted callback drop itself, and queued
     * handler work is removed. The close is queued on the worker so it runs after any pending
     * query, and shutdown still lets queued tasks finish.
     */
    override fun onDestroy() {
        destroyed = true
        generation++
        handler.removeCallbacksAndMessages(null)
        worker.execute { catalog?.close() }
        worker.shutdown()
        super.onDestroy()
    }
}
