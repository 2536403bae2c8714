/*
 * Captures a one-shot device location, finds the nearest catalogued place for it on a background
 * thread, and then either saves it with a chosen time zone as the prayer-time place or returns it
 * to the caller as an activity result. Control runs from request through the permission check to
 * begin, which registers one listener on the GPS and/or network providers and arms a 30-second
 * timeout. accept filters incoming fixes and keeps the best one, and resolveNearest looks up the
 * nearest place and posts the result back to the main thread. The lookupGeneration counter is
 * shared state: each restart, new fix or destroy bumps it so that stale lookup results are
 * dropped. The intent extras compassOnly, returnOnly and requestNow change which controls appear
 * and what saving does, and the auto toggle persists "gps.auto" and drives AutoLocationService.
 */
package ir.mivavia.silent

import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future

class LocationActivity : LocalActivity() {
    private val manager: LocationManager by lazy { getSystemService(LocationManager::class.java) }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs nearest-place lookups one at a time, off the main thread; onDestroy
     * shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * True only between a successful provider registration and stop; accept ignores callbacks
     * while it is false, and stop uses it to decide whether to unregister.
     */
    private var listening = false
    /**
     * Records whether fine permission was held when begin ran; it chooses the providers and
     * whether the first usable fix ends listening.
     */
    private var gotPrecise = false
    private var fix: Location? = null
    private var nearest: PlaceEntry? = null
    private var lookup: Future<*>? = null
    /**
     * Each lookup captures this value, and a result is applied only if the counter has not moved
     * since.
     */
    private var lookupGeneration = 0
    private lateinit var status: TextView
    private lateinit var locate: Button
    private lateinit var zone: EditText
    private lateinit var save: Button
    private lateinit var auto: CompoundButton

    /**
     * Read from the intent on every access rather than cached.
     */
    private val compassOnly: Boolean
        get() = intent.getBooleanExtra("compassOnly", false)

    /**
     * Posted by begin for 30 seconds and removed by stop; the status it shows depends on whether
     * any fix was accepted before time ran out.
     */
    private val timeout = Runnable {
        stop()
        status.text =
            if (fix == null) {
                L.tr(this, "موقعیت دریافت نشد؛ نزدیک پنجره یا فضای باز دوباره امتحان کنید.")
            } else {
                L.tr(this, "موقعیت تقریبی دریافت شد؛ می‌توانید ذخیره کنید یا دوباره تلاش کنید.")
            }
    }

    private val listener =
        object : LocationListener {
            override fun onLocationChanged(value: Location) {
                accept(value)
            }

            @Deprecated("Legacy provider callback")
            override fun onStatusChanged(
                provider: String?,
                status: Int,
                extras: Bundle?,
            ) = Unit

            // Stops only when location is off as a whole, so disabling one of two registered
            // providers leaves the other listening.
            override fun onProviderDisabled(provider: String) {
                if (!AndroidCompat.locationEnabled(manager)) {
                    stop()
                    status.text = L.tr(this@LocationActivity, "مکان‌یابی گوشی خاموش است")
                }
            }

            override fun onProviderEnabled(provider: String) = Unit
        }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Outside compass mode, the preference defaults to true the first time it is missing;
        // commit writes synchronously, so the toggle created below reads the new value.
        if (!compassOnly && !Store(this).prefs.contains("gps.auto")) {
            Store(this).prefs.edit().putBoolean("gps.auto", true).commit()
        }
        // The "lat" key exists only if onSaveInstanceState had a fix, so this rebuilds that fix
        // from the same keys.
        if (state != null && state.containsKey("lat")) {
            fix =
                Location("saved").apply {
                    latitude = state.getDouble("lat")
                    longitude = state.getDouble("lon")
                    accuracy = state.getFloat("accuracy")
                    time = state.getLong("time")
                    elapsedRealtimeNanos = state.getLong("elapsed")
                }
        }
        val view = Ui.column(this, 20)
        val root = Ui.column(this)
        root.addView(ScrollView(this).apply { addView(view) })
        Ui.shell(this, root)
        Ui.add(view, Ui.button(this, "بازگشت", Ui.sky) { finish() }, bottom = 0)
        Ui.add(
            view,
            Ui.text(
                this,
                if (intent.getBooleanExtra("returnOnly", false)) {
                    "دریافت موقعیت با GPS"
                } else {
                    "مکان‌یابی برای اوقات شرعی"
                },
                24f,
                Ui.ink,
                true,
            ),
        )
        if (!intent.getBooleanExtra("returnOnly", false)) {
            Ui.add(
                view,
                Ui.button(this, "انتخاب شهر یا روستا", Ui.lavender) {
                    startActivity(Intent(this, PlaceSearchActivity::class.java))
                },
            )
        }
        if (!compassOnly) {
            Ui.add(
                view,
                Ui.notice(
                    this,
                    "با فعال‌کردن تغییر خودکار شهر، موقعیت حدود هر ۵ دقیقه و هنگام جابه‌جایی بررسی می‌شود؛ حتی با صفحهٔ قفل. اعلانِ توقف نمایش داده می‌شود. فقط آخرین موقعیت روی گوشی ذخیره می‌شود.",
                    Ui.mint,
                ),
            )
        }
        auto = Ui.toggle(this, "تغییر خودکار شهر", Store(this).prefs.getBoolean("gps.auto", false))
        Ui.add(view, auto)
        if (compassOnly) auto.visibility = View.GONE
        if (!compassOnly) {
            // Turning the toggle on stores the preference before startAuto, which may return early
            // to ask for permissions; onRequestPermissionsResult then continues the start.
            auto.setOnCheckedChangeListener { _, yes ->
            if (yes) {
                Store(this).prefs.edit().putBoolean("gps.auto", true).commit()
                startAuto()
            } else {
                AutoLocationService.disable(this)
            }
            }
        }
        status = Ui.text(this, "", 16f, Ui.ink)
        Ui.add(view, status)
        locate = Ui.button(this, "دریافت موقعیت با GPS") { request() }
        Ui.add(view, locate)
        Ui.add(
            view,
            Ui.button(this, "تنظیمات مکان گوشی", Ui.sky) {
                try {
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                } catch (_: Exception) {
                    L.toast(this, "این صفحه در گوشی در دسترس نیست")
                }
            },
        )
        Ui.add(view, Ui.text(this, "منطقهٔ زمانی", 14f, Ui.muted))
        zone =
            EditText(this).apply {
                isSingleLine = true
                Ui.input(this)
                // A zone typed before a configuration change wins over the device default.
                setText(state?.getString("zone") ?: ZoneId.systemDefault().id)
                textDirection = View.TEXT_DIRECTION_LTR
            }
        Ui.add(view, zone)
        Ui.add(
            view,
            Ui.text(this, "منطقهٔ زمانی گوشی پیشنهاد شده است؛ پیش از ذخیره آن را بررسی کنید.", 13f, Ui.muted),
        )
        save =
            Ui.button(this, "ذخیرهٔ موقعیت", Ui.mint) {
                // Nothing happens without a fix; renderFix also keeps the button disabled in that
                // case.
                val value = fix ?: return@button
                try {
                    // ZoneId.of throws for an empty or unknown id, and the catch below marks the
                    // field; a well-formed region id such as "Europe/Paris" passes.
                    val selectedZone = ZoneId.of(zone.text.toString().trim()).id
                    // In return mode, the coordinates, zone, accuracy, time and altitude (0f when
                    // the fix has none) go back to the caller, and nothing is persisted here.
                    if (intent.getBooleanExtra("returnOnly", false)) {
                        setResult(
                            RESULT_OK,
                            Intent()
                                .putExtra("gps", true)
                                .putExtra("name", nearest?.label(L.code(this)) ?: "موقعیت من")
                                .putExtra("lat", value.latitude)
                                .putExtra("lon", value.longitude)
                                .putExtra("zone", selectedZone)
                                .putExtra("accuracy", value.accuracy)
                                .putExtra("time", value.time)
                                .putExtra("altitude", if (value.hasAltitude()) value.altitude.toFloat() else 0f),
                        )
                        finish()
                        return@button
                    }
                    // The nearest place's label is used as the name when a lookup succeeded;
                    // otherwise a fixed fallback name is used.
                    GpsPlace.save(
                        this,
                        PrayerPlace(nearest?.label(L.code(this)) ?: "موقعیت من", value.latitude, value.longitude, selectedZone),
                        value.accuracy,
                        value.time,
                    )
                    L.toast(this, "موقعیت ذخیره شد؛ اوقات شرعی به‌روز شد")
                    finish()
                } catch (_: Exception) {
                    zone.error = L.tr(this, "منطقهٔ زمانی معتبر وارد کنید؛ مثلاً Asia/Tehran")
                }
            }
        Ui.add(view, save)
        renderFix()
        // A fix restored from state gets its nearest place looked up again.
        fix?.let(::resolveNearest)
        if (intent.getBooleanExtra("returnOnly", false)) save.text = L.tr(this, "استفاده از این موقعیت")
        // requestNow acts only on first creation, so recreating the screen does not start a new
        // request.
        if (state == null && intent.getBooleanExtra("requestNow", false)) request()
    }

    /**
     * save is enabled exactly when a fix exists; resolveNearest then disables it again until its
     * lookup reports back. With no fix, the status shows the currently stored place from
     * CalendarData instead.
     */
    private fun renderFix() {
        save.isEnabled = fix != null
        status.text =
            fix?.let {
                L.tr(this, "موقعیت دریافت شد") + "\n" +
                    coords(it.latitude, it.longitude) + "\n" +
                    L.tr(this, "دقت تقریبی: ${L.num(this, it.accuracy.toInt().toString())} متر")
            } ?: run {
                val place = CalendarData(this).place()
                L.tr(this, "مکان فعلی: ${place.name}") + "\n" +
                    coords(place.latitude, place.longitude)
            }
    }

    /**
     * Locale.US keeps the dot as the decimal separator; for example, 35.7 and 51.4 format as
     * "35.70000 , 51.40000".
     */
    private fun coords(
        lat: Double,
        lon: Double,
    ): String = String.format(Locale.US, "%.5f , %.5f", lat, lon)

    /**
     * Each permission request returns at once, and onRequestPermissionsResult resumes under code
     * 95 (location) or 96 (notifications). The notification permission is requested only on API 33
     * and later.
     */
    private fun startAuto() {
        if (!AutoLocationService.allowed(this)) {
            requestPermissions(
                arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION),
                95,
            )
            return
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 96)
            return
        }
        AutoLocationService.resume(this)
        if (!AndroidCompat.locationEnabled(manager)) L.toast(this, "مکان‌یابی گوشی خاموش است")
    }

    override fun onResume() {
        super.onResume()
        // Setting isChecked to a different value also fires the change listener, so a stored
        // change can start or disable the service here.
        if (!compassOnly && ::auto.isInitialized) {
            auto.isChecked = Store(this).prefs.getBoolean("gps.auto", false)
        }
    }

    private fun request() {
        // Location is requested only when neither coarse nor fine permission is held; holding
        // either one is enough to start.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION),
                94,
            )
        } else {
            begin()
        }
    }

    /**
     * Ends any previous session first. When location is off, compass mode opens the system
     * settings under request 97, which onActivityResult handles.
     */
    private fun begin() {
        stop()
        if (!AndroidCompat.locationEnabled(manager)) {
            status.text = L.tr(this, "مکان‌یابی گوشی خاموش است")
            if (compassOnly) {
                runCatching {
                    startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 97)
                }
            }
            return
        }
        fix = null
        nearest = null
        // Invalidates any lookup still running for the discarded fix.
        lookupGeneration++
        lookup?.cancel(true)
        save.isEnabled = false
        gotPrecise = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        status.text = L.tr(this, "در حال دریافت موقعیت…")
        locate.isEnabled = false
        try {
            // With fine permission, GPS and network are both tried; otherwise only network.
            // Providers that are missing or disabled are filtered out.
            val providers =
                (if (gotPrecise) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER) else listOf(LocationManager.NETWORK_PROVIDER)).filter {
                    manager.allProviders.contains(it) && manager.isProviderEnabled(it)
                }
            if (providers.isEmpty()) {
                status.text = L.tr(this, "موقعیت تقریبی در دسترس نیست؛ مکان دقیق را فعال کنید یا شهر را دستی انتخاب کنید.")
                locate.isEnabled = true
                return
            }
            listening = true
            providers.forEach {
                // Updates arrive about once a second with no distance threshold, on the main
                // looper, so accept and its UI work run on the main thread.
                manager.requestLocationUpdates(it, 1000, 0f, listener, Looper.getMainLooper())
            }
            handler.postDelayed(timeout, 30_000)
        } catch (_: SecurityException) {
            stop()
            status.text = L.tr(this, "اجازهٔ مکان داده نشد؛ انتخاب دستی شهر همچنان در دسترس است.")
        } catch (_: Exception) {
            stop()
            status.text = L.tr(this, "موقعیت دریافت نشد؛ نزدیک پنجره یا فضای باز دوباره امتحان کنید.")
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Retries only if the user actually turned location on in settings.
        if (requestCode == 97 && compassOnly && AndroidCompat.locationEnabled(manager)) request()
    }

    private fun accept(value: Location) {
        // Drops fixes that arrive after stop, fixes without a positive accuracy, latitudes beyond
        // ±89 degrees, and longitudes beyond ±180.
        if (!listening || !value.hasAccuracy() || value.accuracy <= 0 || value.latitude !in -89.0..89.0 || value.longitude !in -180.0..180.0) return
        // Age in milliseconds from the monotonic clock; for example, a now of 100_000_000_000 ns
        // and a fix at 80_000_000_000 ns give 20_000 ms, which is kept, while 40_000 ms exceeds
        // the limit.
        val age = (SystemClock.elapsedRealtimeNanos() - value.elapsedRealtimeNanos) / 1_000_000
        if (age !in 0..MAX_FIX_AGE_MILLIS) return
        val current = fix
        // A less accurate fix replaces the current one only if it is more than 15 s newer. For
        // example, 80 m after 50 m arriving 10 s later is ignored, but the same fix 20 s later is
        // taken; an equal or better accuracy always replaces.
        if (current != null && value.accuracy > current.accuracy && value.elapsedRealtimeNanos <= current.elapsedRealtimeNanos + 15_000_000_000L) return
        fix = value
        renderFix()
        resolveNearest(value)
        // Coarse-only sessions end on the first usable fix. Precise sessions end once accuracy is
        // within 100 m (60 m stops, 250 m keeps listening until a better fix or the timeout).
        if (!gotPrecise || value.accuracy <= 100f) stop()
    }

    /**
     * A lookup failure yields null. The result is applied only if the activity is still alive and
     * no newer generation exists; a found place overwrites the zone field with its zone. save is
     * re-enabled whether or not a place was found.
     */
    private fun resolveNearest(value: android.location.Location) {
        val generation = ++lookupGeneration
        lookup?.cancel(true)
        save.isEnabled = false
        status.append("\n" + L.tr(this, "در حال تشخیص نزدیک‌ترین شهر یا روستا…"))
        lookup =
            worker.submit(Runnable {
                val found =
                    runCatching {
                        PlaceCatalog(applicationContext).use { it.nearest(value.latitude, value.longitude) }
                    }.getOrNull()
                runOnUiThread {
                    if (!isFinishing && !isDestroyed && generation == lookupGeneration) {
                        nearest = found
                        renderFix()
                        found?.let {
                            zone.setText(it.zone)
                            status.append("\n" + L.tr(this, "نزدیک‌ترین آبادی") + " • " + it.label(L.code(this)))
                        }
                        save.isEnabled = true
                    }
                }
            })
    }

    /**
     * Bumping the generation makes any result already queued for the main thread a no-op, and
     * shutdownNow interrupts a running lookup.
     */
    override fun onDestroy() {
        lookupGeneration++
        lookup?.cancel(true)
        worker.shutdownNow()
        super.onDestroy()
    }

    /**
     * Safe to call repeatedly: updates are removed only while listening, and failures from
     * removeUpdates are swallowed. The isInitialized check lets it run before the button exists.
     */
    private fun stop() {
        handler.removeCallbacks(timeout)
        if (listening) runCatching { manager.removeUpdates(listener) }
        listening = false
        if (::locate.isInitialized) locate.isEnabled = true
    }

    /**
     * Code 94 continues a one-shot request and, if the toggle is on, the auto start. Code 95
     * either continues the auto start or unchecks the toggle, whose listener then disables the
     * service. Code 96 resumes the service whenever the toggle is checked.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grants: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grants)
        if (requestCode == 94) if (AutoLocationService.allowed(this)) {
            begin()
            if (!compassOnly && auto.isChecked) startAuto()
        } else {
            status.text = L.tr(this, "اجازهٔ مکان داده نشد؛ انتخاب دستی شهر همچنان در دسترس است.")
        }
        if (requestCode == 95) if (AutoLocationService.allowed(this)) startAuto() else {
            auto.isChecked = false
            status.text = L.tr(this, "اجازهٔ مکان داده نشد؛ انتخاب دستی شهر همچنان در دسترس است.")
        }
        if (requestCode == 96 && auto.isChecked) AutoLocationService.resume(this)
    }

    /**
     * Listening ends whenever the screen is no longer visible. If a session was still waiting for
     * its first fix, the status says so and the user must start again.
     */
    override fun onStop() {
        val wasListening = listening
        stop()
        if (wasListening && fix == null) status.text = L.tr(this, "مکان‌یابی متوقف شد؛ برای تلاش دوباره GPS را بزنید.")
        super.onStop()
    }

    /**
     * Writes the same keys that onCreate reads back; the zone text is saved even when there is no
     * fix.
     */
    override fun onSaveInstanceState(out: Bundle) {
        fix?.let {
            out.putDouble("lat", it.latitude)
            out.putDouble("lon", it.longitude)
            out.putFloat("accuracy", it.accuracy)
            out.putLong("time", it.time)
            out.putLong("elapsed", it.elapsedRealtimeNanos)
        }
        out.putString("zone", zone.text.toString())
        super.onSaveInstanceState(out)
    }

    companion object {
        /**
         * Upper bound, in milliseconds, on the age of a fix that accept will take.
         */
        const val MAX_FIX_AGE_MILLIS = 30_000L
    }
}
