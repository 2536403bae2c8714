/*
 * Shows a compass screen that points to the qibla or, in the salam mode chosen by the "salams"
 * intent extra, to a series of group directions, each with a greeting text revealed once the phone
 * is aligned. The place comes from saved state, stored calendar data or a result from the location
 * or place-search screens. placeChanged turns that place into a target bearing and magnetic
 * declination. Sensor events from the rotation vector, or from smoothed accelerometer and
 * magnetometer samples, become a true heading that goes through CompassHeadingFilter and is drawn
 * only while CompassTrust accepts the sensor state. refreshUi merges all of this into the views
 * and runs on sensor events, accuracy changes, place changes and a half-second timer while
 * resumed.
 */
package ir.mivavia.silent

import android.content.Intent
import android.graphics.Color
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * The activity is its own sensor listener; start registers it from onResume and stop unregisters
 * it from onPause.
 */
open class QiblaActivity : LocalActivity(), SensorEventListener {
    /**
     * Set in onCreate from saved state or stored data, and replaced by accepted activity results;
     * placeChanged does nothing while it is null.
     */
    private var place: PrayerPlace? = null
    /**
     * Position metadata: whether the place came from GPS, its accuracy in metres, its
     * epoch-millisecond time and its altitude, all saved and restored with the instance state.
     */
    private var gps = false
    private var gpsAccuracy = 0f
    private var gpsTime = 0L
    private var altitude = 0f
    /**
     * Magnetic declination in degrees for the place, passed with each azimuth to
     * QiblaMath.trueHeading.
     */
    private var declination = 0.0
    /**
     * Index into SalamGuide.steps, kept within 0..lastIndex by onCreate and move.
     */
    private var step = 0
    /**
     * When true in salam mode, every group uses the qibla bearing instead of its own direction.
     */
    private var all = false

    private lateinit var pageScroll: ScrollView
    private var stepTitle: TextView? = null
    private var scripture: TextView? = null
    private var names: TextView? = null
    private var previous: Button? = null
    private var next: Button? = null
    private lateinit var location: TextView
    private lateinit var compass: QiblaCompassView
    private lateinit var bearing: TextView
    private lateinit var guidance: TextView
    private lateinit var quality: TextView
    private lateinit var accuracyGraphic: SensorQualityView
    private val alignment = SalamAlignment()
    private val stepMarkers = mutableListOf<TextView>()
    private val sensors by lazy { getSystemService(SensorManager::class.java) }
    private val trust = CompassTrust()
    /**
     * Most recent unfiltered true heading, compared with the drawn heading to tell whether the
     * filter has caught up.
     */
    private var lastRaw: Double? = null
    /**
     * Output of headingFilter; drawn only while the trust checks pass.
     */
    private var trustedHeading: Double? = null
    /**
     * True when a rotation vector sensor exists; then no accelerometer is registered and the
     * gravity and magnetometer matrix path is skipped.
     */
    private var rotationMode = false

    // Whether both sensors could be registered on the last start.
    private var declared = false

    // Whether sensor events are currently accepted.
    private var registered = false
    /**
     * Magnetometer status 0..3, or -1 before any report after start.
     */
    private var magneticAccuracy = -1
    /**
     * Magnitude of the last raw magnetometer sample in microtesla; NaN until one arrives.
     */
    private var fieldStrength = Double.NaN
    /**
     * Expected local field strength in microtesla from GeomagneticField; 50 is used until
     * placeChanged runs.
     */
    private var expectedField = 50.0
    /**
     * Last field and orientation sample times in elapsed-realtime milliseconds; the negative start
     * keeps them far in the past until real samples arrive.
     */
    private var fieldTime = -10_000L
    private var orientationTime = -10_000L
    /**
     * The rotation vector's own heading accuracy in degrees, or null when the sensor gives none.
     */
    private var rotationAccuracy: Double? = null
    private var hasTilt = false
    /**
     * Time of the last sensor-driven redraw, used by the 40 ms throttle.
     */
    private var lastSensor = 0L
    private val freshness = Handler(Looper.getMainLooper())
    /**
     * Re-runs refreshUi every 500 ms, so time-based checks update even when no sensor events
     * arrive; posted in onResume and removed in onPause.
     */
    private val freshnessCheck = object : Runnable {
        override fun run() {
            refreshUi()
            freshness.postDelayed(this, 500L)
        }
    }

    private val headingFilter = CompassHeadingFilter()
    /**
     * Low-pass smoothed accelerometer and magnetometer vectors for the fallback path; null until
     * the first sample after start.
     */
    private var gravity: FloatArray? = null
    private var magnetic: FloatArray? = null
    /**
     * Scratch buffers reused on every event: the 3x3 rotation matrix, its screen-remapped copy,
     * and azimuth, pitch and roll in radians.
     */
    private val rotation = FloatArray(9)
    private val remapped = FloatArray(9)
    private val angles = FloatArray(3)

    /**
     * Read from the current intent on every access, so setIntent in onNewIntent changes it.
     */
    protected open val salam: Boolean
        get() = intent.getBooleanExtra("salams", false)

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // The restored step is clamped, so a saved index past the current step list falls back to
        // the last group.
        step = saved?.getInt("salamGroupIndex", 0)?.coerceIn(0, SalamGuide.steps.lastIndex) ?: 0
        all = saved?.getBoolean("allQibla", false) ?: false
        val stored = CalendarData(this).place()
        // A saved place is used only if the bundle holds a latitude; the stored place also fills a
        // missing saved name or zone.
        place = if (saved?.containsKey("lat") == true) {
            PrayerPlace(
                saved.getString("name") ?: stored.name,
                saved.getDouble("lat"),
                saved.getDouble("lon"),
                saved.getString("zone") ?: stored.zone
            )
        } else {
            stored
        }
        gps = saved?.getBoolean("gps") ?: false
        gpsAccuracy = saved?.getFloat("accuracy") ?: 0f
        gpsTime = saved?.getLong("time") ?: 0L
        altitude = saved?.getFloat("altitude") ?: 0f

        val root = Ui.column(this)
        val content = Ui.column(this, 18)
        pageScroll = ScrollView(this).apply { addView(content) }
        root.addView(pageScroll)
        Ui.shell(this, root)

        Ui.add(content, DesignV5.header(this, if (salam) "سلام بعد از نماز" else "قبله‌نما"), top = 0)
        // In qibla mode a button opens ZiyaratActivity.
        if (!salam) {
            Ui.add(content, Ui.button(this, if (salam) "قبله‌نما" else "سلام بعد از نماز", Ui.sky) {
                if (salam) Navigation.open(this, "qibla")
                else startActivity(Intent(this, ZiyaratActivity::class.java))
            }, top = 4)
        }

        // One numbered marker per step is added in order; show() restyles them by index, so
        // stepMarkers must follow SalamGuide.steps.
        if (salam) {
            val timeline = DesignV5.row(this)
            SalamGuide.steps.forEachIndexed { index, item ->
                val cell = Ui.column(this).apply { gravity = Gravity.CENTER }
                val marker = Ui.text(this, L.num(this, index + 1), 14f, Ui.accent, true).apply {
                    gravity = Gravity.CENTER
                    tag = "salam-step-$index"
                }.also { stepMarkers += it }
                cell.addView(marker, LinearLayout.LayoutParams(Ui.dp(this, 32), Ui.dp(this, 32)))
                Ui.add(cell, Ui.text(this, "رو به\n${item.destination}", 11f, Ui.muted).apply {
                    gravity = Gravity.CENTER
                    maxLines = 2
                }, top = 4)
                timeline.addView(cell, LinearLayout.LayoutParams(0, -2, 1f))
            }
            Ui.add(content, timeline, top = 10)
        }

        location = Ui.text(this, "", 12f, Ui.muted).also { label ->
            Ui.add(content, label, top = 4)
        }
        val compassCard = Ui.card(this, Ui.lavender)
        // In salam mode the compass targets the shrine marker and is drawn smaller.
        compass = QiblaCompassView(this).apply { shrineTarget = salam }.also {
            Ui.add(compassCard, it, if (salam) 240 else 280, 0)
        }
        bearing = Ui.text(this, "", if (salam) 14f else 20f, Ui.accent, true).apply { gravity = Gravity.CENTER }.also {
            Ui.add(compassCard, it, top = 0)
        }
        guidance = Ui.text(this, "", if (salam) 12f else 15f, Ui.ink, true).apply { gravity = Gravity.CENTER }.also {
            Ui.add(compassCard, it, top = 5)
        }
        quality = Ui.text(this, "", 12f, Ui.muted).apply { gravity = Gravity.CENTER }.also {
            Ui.add(compassCard, it, top = 5)
        }
        // The quality line is hidden in salam mode, but refreshUi still updates it.
        if (salam) quality.visibility = View.GONE
        accuracyGraphic = SensorQualityView(this).also {
            Ui.add(compassCard, it, if (salam) 32 else 46, 4)
        }
        Ui.add(content, compassCard)

        // These guide views stay null in qibla mode, which is why they are nullable and reached
        // with safe calls.
        if (salam) {
            val guide = Ui.card(this, Ui.mint)
            stepTitle = Ui.text(this, "", 19f, Ui.accent, true).also { it.visibility = View.GONE }
            Ui.add(guide, stepTitle!!, top = 0)
            names = Ui.text(this, "", 13f, Ui.muted).apply { tag = "salam-names" }
            Drawers.add(guide, "نام‌ها و راهنمای این جهت", "salam.people", false) { drawer ->
                Ui.add(drawer, names!!)
            }
            scripture = Ui.text(this, "", 26f, Ui.ink).apply {
                tag = "scripture"
                typeface = ReaderFonts.onSurface(this@QiblaActivity, Ui.dark)
                textDirection = View.TEXT_DIRECTION_RTL
                gravity = Gravity.RIGHT
                includeFontPadding = false
                setLineSpacing(0f, 0.82f)
                setPadding(0, Ui.dp(context, 6), 0, Ui.dp(context, 6))
                minHeight = Ui.dp(context, 60)
            }
            Ui.add(guide, scripture!!)
            // Reveals the greeting without alignment; through show() this also enables the next
            // button.
            Ui.add(guide, Ui.button(this, "نمایش سلام بدون حسگر", Ui.sky) {
                alignment.reveal()
                show()
            })
            val controls = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; layoutDirection = L.direction(context) }
            previous = Ui.button(this, "قبلی", Ui.sky) { move(-1) }
            next = Ui.button(this, "جهت بعدی") { move(1) }
            controls.addView(previous, LinearLayout.LayoutParams(0, -2, 1f))
            controls.addView(next, LinearLayout.LayoutParams(0, -2, 1f))
            Ui.add(guide, controls)
            Ui.add(content, guide)
            val toggle = Ui.toggle(
                this, "همهٔ سلام‌ها رو به قبله", all
            )
            // Changing the all-qibla option clears alignment and recomputes the bearing, because
            // the target direction changes.
            toggle.setOnCheckedChangeListener { _, checked ->
                all = checked
                alignment.reset()
                placeChanged()
            }
            Ui.add(content, toggle)
            Ui.add(content, Ui.text(
                this,
                "هر گروه یک جهت مشترک برای خواندن سلام‌ها دارد؛ این جهت، محل دفن همهٔ افراد گروه نیست.",
                12f, Ui.muted
            ))

            // Opens an information dialog whose two buttons launch external web pages with
            // ACTION_VIEW.
            Ui.add(content, Ui.button(this, "منابع و توضیح سلام‌ها", Ui.sky) {
                GlassDialog(this)
                    .setTitle("سلام بعد از نماز")
                    .setMessage("سلام کوتاه به پیامبر و اهل‌بیت از راه دور؛ برای سلام متن واحد یا ترتیب اجباری تعیین نشده است. این متن‌ها سلام کوتاه‌اند، نه متن کامل زیارت. قبله و جهت حرم دو جهت متفاوت‌اند.")
                    .setPositiveButton("منبع سلام از راه دور") { _, _ ->
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://hawzah.net/fa/Question/View/66232")
                            )
                        )
                    }
                    .setNeutralButton("متن زیارت پس از نماز") { _, _ ->
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://duas.org/ziarataftersalaat.htm")
                            )
                        )
                    }
                    .setNegativeButton("بستن", null)
                    .show()
            })
        }
        Ui.add(
            content,
            Ui.button(
                this,
                "دریافت موقعیت با GPS",
                Ui.mint
            ) {
                // Request code 92 marks a GPS result; onActivityResult treats it as GPS even
                // without the gps extra.
                startActivityForResult(
                    Intent(this, LocationActivity::class.java)
                        .putExtra("returnOnly", true)
                        .putExtra("compassOnly", true)
                        .putExtra("requestNow", true),
                    92
                )
            })

        Ui.add(
            content,
            Ui.button(
                this,
                "انتخاب شهر یا روستا",
                Ui.sky
            ) {
                // Request code 93 marks a place picked from search.
                startActivityForResult(
                    Intent(this, PlaceSearchActivity::class.java)
                        .putExtra("returnOnly", true),
                    93
                )
            })
        Ui.add(
            content,
            Ui.notice(
                this,
                if (salam)
                    "گوشی را صاف نگه دارید و بچرخید تا نوک فلش به سمت نشان حرم بالای دایره باشد؛ پس از یک‌چهارم ثانیه، همهٔ سلام‌های این گروه نمایش داده می‌شوند."
                else
                    "گوشی را صاف و دور از آهن‌ربا نگه دارید؛ نوک فلش جهت قبله است. GPS موقعیت را می‌دهد و حسگر گوشی جهت را مشخص می‌کند.",
                Ui.sky
            )
        )

        Ui.add(
            content,
            Ui.text(
                this,
                "قبله‌نما با مکان انتخاب‌شده و حسگر مغناطیسی کار می‌کند. GPS اختیاری است و فقط موقعیت را دقیق‌تر می‌کند؛ جهت گوشی از حسگر به دست می‌آید.",
                12f, Ui.muted
            )
        )
        // Computes the first bearing only after every view it writes to exists.
        placeChanged()
    }

    /**
     * Recomputes declination and expected field for the place, altitude and current time, then the
     * target bearing, and ends with a full refreshUi.
     */
    private fun placeChanged() {
        val target = place ?: return
        val field = GeomagneticField(
            target.latitude.toFloat(),
            target.longitude.toFloat(),
            altitude,
            System.currentTimeMillis()
        )
        declination = field.declination.toDouble()
        // GeomagneticField reports nanotesla, so dividing by 1000 gives microtesla like the
        // magnetometer: 47,000 nT becomes 47.0.
        expectedField = field.fieldStrength / 1000.0
        // Salam mode aims at the current group's direction unless the all-qibla option is on; a
        // null bearing means no single direction exists here.
        compass.bearing = if (salam && !all) SalamGuide.bearing(target.latitude, target.longitude, SalamGuide.steps[step]) else QiblaMath.bearing(target.latitude, target.longitude)
        if (salam) show()
        location.text = L.tr(this, (if (gps) "موقعیت GPS" else "مکان انتخاب‌شده") + " • ${target.name}") +
                (if (salam) "" else "\n${String.format(Locale.US, "%.5f, %.5f", target.latitude, target.longitude)}") +
                (if (gps) "\n" + L.tr(this, "دقت تقریبی: ${L.num(this, gpsAccuracy.toInt())} متر") else "")
        bearing.text = compass.bearing?.let {
            L.tr(
                this,
                L.num(this, String.format(Locale.US, "%.1f", it)) +
                        "° از شمال جغرافیایی"
            )
        } ?: L.tr(
            this,
            "در این موقعیت جهت یکتایی قابل محاسبه نیست"
        )
        // The position time is added only in qibla mode, for a GPS place with a nonzero time.
        if (!salam && gps && gpsTime > 0L) location.append("\n" + L.tr(this, "زمان دریافت موقعیت: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(gpsTime))))
        compass.contentDescription =
            (if (salam) L.tr(
                this,
                "نشان حرم بالای قطب‌نما"
            ) + " • " else "") + bearing.text
        compass.invalidate()
        // refreshUi then rewrites the bearing text and description according to sensor trust.
        refreshUi()
    }

    override fun onResume() {
        super.onResume()
        start()
        freshness.post(freshnessCheck)
    }

    override fun onNewIntent(fresh: Intent) {
        // salam is read before the intent is replaced; if the mode flips, the screen is rebuilt
        // because its whole layout depends on the mode.
        val wasSalam = salam
        super.onNewIntent(fresh)
        setIntent(fresh)
        if (wasSalam != salam) recreate()
    }

    /**
     * Clears all heading and sensor state before registering, so readings from an earlier session
     * never mix with new ones.
     */
    private fun start() {
        // Unregistering first keeps repeated resumes from registering the same listener twice.
        stop()
        alignment.interrupt()
        trust.reset()
        trustedHeading = null
        compass.heading = null
        lastSensor = 0L
        headingFilter.reset()
        rotationAccuracy = null
        hasTilt = false
        gravity = null
        magnetic = null
        magneticAccuracy = -1
        fieldStrength = Double.NaN
        fieldTime = -10_000L
        orientationTime = -10_000L
        lastRaw = null
        val magneticSensor = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        val rotationSensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        rotationMode = rotationSensor != null
        // The accelerometer is requested only when no rotation vector sensor exists.
        val motionSensor = rotationSensor ?: sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val magneticReady =
            magneticSensor != null && sensors.registerListener(
                this,
                magneticSensor,
                SensorManager.SENSOR_DELAY_GAME
            )
        val motionReady =
            motionSensor != null && sensors.registerListener(
                this,
                motionSensor,
                SensorManager.SENSOR_DELAY_GAME
            )
        // Both sensors must register; if either fails, any partial registration is undone, and
        // declared stays false, which makes guidance report that no usable sensor exists.
        val sensorsReady = magneticReady && motionReady
        declared = sensorsReady
        registered = sensorsReady
        if (!sensorsReady) sensors.unregisterListener(this)
        refreshUi()
        compass.invalidate()
    }

    /**
     * Stops event delivery; clearing registered also drops events that are already queued.
     */
    private fun stop() {
        sensors.unregisterListener(this)
        registered = false
        trust.reset()
    }

    override fun onPause() {
        stop()
        // Removes the pending half-second refresh.
        freshness.removeCallbacksAndMessages(null)
        compass.heading = null
        alignment.interrupt()
        super.onPause()
    }

    /**
     * Only magnetometer status changes matter here; the level is clamped to 0..3.
     */
    override fun onAccuracyChanged(sensor: Sensor?, level: Int) {
        if (sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticAccuracy = level.coerceIn(0, 3)
            refreshUi()
        }
    }

    /**
     * Drops all heading state after an invalid sample, so no heading is drawn until fresh valid
     * data rebuilds it; field readings are kept.
     */
    private fun invalidate() {
        trust.reset()
        trustedHeading = null
        lastRaw = null
        orientationTime = -10_000L
        headingFilter.reset()
        compass.heading = null
        refreshUi()
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!registered) return
        // Rotation vector samples are checked over up to five values, including the accuracy slot;
        // other sensors over three.
        val axes = if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) 5 else 3
        if (event.values.size < 3 || event.values.take(axes).any { !it.isFinite() }) {
            invalidate()
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Nanoseconds to milliseconds; compared with elapsedRealtime, samples older than two
        // seconds or stamped in the future are ignored.
        val eventTime = event.timestamp / 1_000_000L
        if (now - eventTime !in 0L..2_000L) return
        var rotationReady = false
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                gravity = lowPass(gravity, event.values)
                orientationTime = eventTime
            }

            Sensor.TYPE_MAGNETIC_FIELD -> {
                magnetic = lowPass(magnetic, event.values)
                // Uses the raw sample, not the smoothed one: values (30, 40, 0) give 50 μT.
                fieldStrength = sqrt(event.values.take(3).sumOf { it * it.toDouble() })
                magneticAccuracy = event.accuracy.coerceIn(0, 3)
                fieldTime = eventTime
                refreshUi()
            }

            Sensor.TYPE_ROTATION_VECTOR -> {
                // The fused rotation vector is used when available; gravity and
                // magnetometer samples are only the fallback.
                SensorManager.getRotationMatrixFromVector(rotation, event.values)
                // Value 4 is the estimated heading accuracy in radians, negative when unknown; it
                // is kept in degrees, so 0.1 rad becomes about 5.7.
                rotationAccuracy = event.values.getOrNull(4)?.takeIf { it >= 0f }?.toDouble()?.let(Math::toDegrees)
                orientationTime = eventTime
                rotationReady = true
            }
        }
        val fusedGravity = gravity
        val fusedMagnetic = magnetic
        // Fallback path: once both smoothed vectors exist, every accelerometer or magnetometer
        // event rebuilds the matrix, and getRotationMatrix returns false for unusable input such
        // as free fall.
        if (!rotationMode && fusedGravity != null && fusedMagnetic != null) {
            rotationReady = SensorManager.getRotationMatrix(rotation, null, fusedGravity, fusedMagnetic)
        }
        // Without a usable matrix this event brings no heading update.
        if (!rotationReady) return

        @Suppress("DEPRECATION")
        val screenRotation = windowManager.defaultDisplay.rotation
        // Remaps the device axes so azimuth follows the top of the screen in the current display
        // rotation.
        val (firstAxis, secondAxis) = when (screenRotation) {
            Surface.ROTATION_90 -> Pair(SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X)
            Surface.ROTATION_180 -> Pair(
                SensorManager.AXIS_MINUS_X,
                SensorManager.AXIS_MINUS_Y
            )

            Surface.ROTATION_270 -> Pair(
                SensorManager.AXIS_MINUS_Y,
                SensorManager.AXIS_X
            )

            else -> Pair(SensorManager.AXIS_X, SensorManager.AXIS_Y)
        }
        if (!SensorManager.remapCoordinateSystem(
                rotation,
                firstAxis,
                secondAxis,
                remapped
            )
        ) return
        SensorManager.getOrientation(remapped, angles)
        // Pitch or roll above 1.05 rad, about 60 degrees, marks the phone as too tilted for a flat
        // compass.
        hasTilt =
            abs(angles[1]) > 1.05f || abs(angles[2]) > 1.05f
        // The azimuth in degrees and the declination go to QiblaMath.trueHeading; a non-finite
        // result is handled like bad input.
        val raw = QiblaMath.trueHeading(Math.toDegrees(angles[0].toDouble()), declination)
        if (!raw.isFinite()) {
            invalidate(); return
        }
        lastRaw = raw
        // The filter is updated on every valid event, even when the redraw below is skipped.
        trustedHeading = headingFilter.update(raw, now)

        // Redraw at most once every 40 ms.
        if (now - lastSensor < 40L) return
        lastSensor = now
        refreshUi()
    }

    /**
     * Exponential smoothing with factor 0.4: previous 10 and sample 20 give 14. The first sample
     * passes through unchanged, and a new array is returned each time.
     */
    private fun lowPass(previous: FloatArray?, current: FloatArray) =
        FloatArray(3) { index ->
            if (previous == null) current[index] else previous[index] + 0.4f * (current[index] - previous[index])
        }

    private fun refreshUi() {
        // Returns until the views have been built.
        if (!::guidance.isInitialized) return
        val now = SystemClock.elapsedRealtime()
        // A GPS position is healthy only if CompassTrust.locationReady accepts its accuracy and
        // its age in milliseconds; an unhealthy one marks the quality graphic stale.
        val healthyFix =
            gps && CompassTrust.locationReady(gpsAccuracy, System.currentTimeMillis() - gpsTime)
        // Trust needs registered sensors and CompassTrust's verdict on status, field strength
        // against expectation, sample times, tilt and rotation accuracy.
        val accurate = declared && trust.ready(
            now,
            magneticAccuracy,
            fieldStrength,
            expectedField,
            fieldTime,
            orientationTime,
            hasTilt,
            rotationAccuracy
        )
        // A heading is drawn only when trusted; otherwise the compass heading is cleared.
        val trusted = accurate && trustedHeading != null
        compass.heading = if (trusted) trustedHeading else null
        val target = compass.bearing
        val visual = compass.heading
        accuracyGraphic.gpsMeters = if (gps) gpsAccuracy else null
        accuracyGraphic.sensorLevel = if (declared) magneticAccuracy else -1
        accuracyGraphic.stale = gps && !healthyFix
        accuracyGraphic.invalidate()
        bearing.text = L.tr(this, if (trusted && target != null) {
            val degrees = String.format(Locale.US, "%.1f", target)
            "${L.num(this, degrees)}° از شمال جغرافیایی"
        } else if (target == null) "در این موقعیت جهت یکتایی قابل محاسبه نیست" else "در انتظار دقت کافی")
        compass.contentDescription =
            (if (salam) L.tr(this, "نشان حرم بالای قطب‌نما") + " • " else "") + bearing.text
        // Stricter test for the quality line: high magnetometer status, rotation accuracy within
        // 15 degrees if reported, and field within 35% of expected, so 32.5 to 67.5 μT when 50 is
        // expected.
        val strictQuality = trusted && magneticAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH && (rotationAccuracy == null || rotationAccuracy!! <= 15.0) && abs(fieldStrength - expectedField) <= expectedField * 0.35
        // True once the drawn filtered heading is within 3 degrees of the latest raw heading,
        // meaning the filter has caught up.
        val freshFilteredFrame =
            lastRaw?.let { raw -> visual != null && abs(QiblaMath.delta(raw, visual)) <= 3.0 } == true
        if (salam) {
            // The offset is NaN unless both directions exist, and NaN fails every tolerance
            // comparison, so targetReady stays false.
            val offset = if (target != null && visual != null) QiblaMath.delta(target, visual) else Double.NaN
            alignment.update(offset, trusted, now)
            compass.targetReady = trusted && abs(offset) <= SalamAlignment.TOLERANCE_DEGREES
            show()
        }
        // The first matching condition wins, so a missing sensor, tilt and calibration are
        // reported before any aiming hint.
        guidance.text = L.tr(this, when {
            !declared -> "حسگر مغناطیسی قابل‌اعتماد در دسترس نیست"
            hasTilt -> "گوشی را صاف نگه دارید"
            magneticAccuracy < 2 -> "برای کالیبره کردن، گوشی را به شکل ۸ حرکت دهید."
            !accurate -> "دور از آهن‌ربا نگه دارید؛ در حال بررسی دقت حسگر…"
            target == null -> "موقعیت دیگری انتخاب کنید"
            visual == null -> "در انتظار جهت حسگر…"
            (!salam && !freshFilteredFrame) || !(abs(
                QiblaMath.delta(
                    target,
                    visual
                )
            ) <= if (salam) SalamAlignment.TOLERANCE_DEGREES else 5.0) -> if (salam) "نوک فلش را به سمت نشان حرم بچرخانید" else "گوشی را بچرخانید تا فلش رو به بالا باشد"

            // Reached only when aligned: qibla mode needs a caught-up filter and a 5-degree match,
            // salam mode only SalamAlignment.TOLERANCE_DEGREES.
            salam -> "در جهت انتخاب‌شده هستید"

            else -> "رو به قبله هستید"
        })
        // The quality line has three levels: untrusted, trusted but below the strict test, and
        // strict.
        quality.text = L.tr(this, when {
            !trusted -> "گوشی را صاف و دور از آهن‌ربا نگه دارید"
            !strictQuality -> "جهت تقریبی • برای دقت بیشتر گوشی را به شکل ۸ حرکت دهید"
            else -> "شمال جغرافیایی • اصلاح انحراف مغناطیسی"
        })
        compass.invalidate()
    }

    /**
     * Syncs the salam views with step and alignment; texts are written only when they differ, so
     * the frequent calls from refreshUi leave unchanged views alone.
     */
    private fun show() {
        stepMarkers.forEachIndexed { index, marker ->
            val active = index == step
            marker.isSelected = active
            marker.setTextColor(if (active) Color.WHITE else Ui.accent)
            marker.background =
                Ui.shape(if (active) Ui.accent else Ui.tone(Ui.lavender), Ui.dp(this, 16))
        }
        val item = SalamGuide.steps[step]
        // With the all-qibla option on, every group after the first gets a qibla label in its
        // title.
        val title = L.tr(
            this,
            "{0} از {1}"
                .replace("{0}", L.num(this, step + 1))
                .replace("{1}", L.num(this, SalamGuide.steps.size))
        ) + " • " + L.tr(
            this,
            item.name
        ) + if (all && step > 0) " • " + L.tr(this, "قبله") else ""
        if (stepTitle?.text?.toString() != title) stepTitle?.text = title
        val identities = item.people.joinToString(" • ") { named ->
            L.tr(this, named.name)
        } + if (item.instruction.isBlank()) "" else "\n${L.tr(this, item.instruction)}"
        if (names?.text?.toString() != identities) names?.text = identities
        // Until alignment is revealed, the greeting is replaced by an instruction shown in the
        // regular font at 15 sp, and the view's tag switches with it.
        val content =
            if (alignment.revealed) item.arabic else {
                L.tr(
                    this,
                    "برای نمایش سلام‌های این گروه، فلش را با نشان حرم هم‌راستا کنید"
                )
            }
        scripture?.let { view ->
            if (view.text.toString() != content) {
                view.text = content
                view.tag = if (alignment.revealed) "scripture" else "user-content"
                view.typeface = if (alignment.revealed) ReaderFonts.onSurface(
                    this,
                    Ui.dark
                ) else FontBook.face(this)
                view.textSize = if (alignment.revealed) 26f else 15f
                view.setLineSpacing(0f, if (alignment.revealed) .82f else 1f)
            }
        }
        previous?.isEnabled = step > 0
        next?.text = L.tr(
            this,
            if (step == SalamGuide.steps.lastIndex) "پایان" else "جهت بعدی"
        )
        // Next stays disabled until the current group is revealed, either by alignment or by the
        // sensorless button.
        next?.isEnabled = alignment.revealed
    }

    /**
     * Moving forward from the last group closes the screen; otherwise the step is clamped,
     * alignment cleared and the bearing recomputed for the new group.
     */
    private fun move(direction: Int) {
        if (direction > 0 && step == SalamGuide.steps.lastIndex) {
            finish(); return
        }
        step = (step + direction).coerceIn(0, SalamGuide.steps.lastIndex)
        alignment.reset()
        placeChanged()
        // Scrolls after layout, so the new group starts at the top.
        pageScroll.post { pageScroll.smoothScrollTo(0, 0) }
    }

    @Deprecated("Activity result API")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        if (
            code in listOf(92, 93) &&
            result == RESULT_OK &&
            data != null
        ) {
            val latitude = data.getDoubleExtra("lat", Double.NaN)
            val longitude = data.getDoubleExtra("lon", Double.NaN)
            // Latitude must lie in -89..89 and longitude in -180..180; a missing coordinate is
            // NaN, fails the range, and the result is ignored.
            if (latitude !in -89.0..89.0 || longitude !in -180.0..180.0) return
            place = PrayerPlace(
                data.getStringExtra("name") ?: "موقعیت من",
                latitude,
                longitude,
                data.getStringExtra("zone") ?: "Asia/Tehran"
            )
            gps = code == 92 || data.getBooleanExtra("gps", false)
            gpsAccuracy = data.getFloatExtra("accuracy", 0f)
            gpsTime = data.getLongExtra("time", 0L)
            altitude = data.getFloatExtra("altitude", 0f)
            // The old heading, trust and alignment are discarded before the new place is applied.
            headingFilter.reset()
            trust.reset()
            trustedHeading = null
            compass.heading = null
            alignment.reset()
            placeChanged()
            // GPS places are also persisted through GpsPlace.save with their accuracy and time.
            if (gps) GpsPlace.save(this, place!!, gpsAccuracy, gpsTime)
        }
    }

    /**
     * Keys match those read in onCreate; place fields are written only when a place exists.
     */
    override fun onSaveInstanceState(output: Bundle) {
        output.putInt("salamGroupIndex", step)
        output.putBoolean("allQibla", all)
        place?.let {
            output.putDouble("lat", it.latitude)
            output.putDouble("lon", it.longitude)
            output.putString("name", it.name)
            output.putString("zone", it.zone)
        }
        output.putBoolean("gps", gps)
        output.putFloat("accuracy", gpsAccuracy)
        output.putLong("time", gpsTime)
        output.putFloat("altitude", altitude)
        super.onSaveInstanceState(output)
    }
}
