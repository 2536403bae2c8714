package ir.mivavia.silent

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Automatic change of city: a location foreground service that checks about every 5 minutes and
 * on movement, and saves the nearest catalog place as the calendar place when that place changes.
 */
class AutoLocationService : Service(), LocationListener {
    private val manager by lazy { getSystemService(LocationManager::class.java)!! }
    private val handler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private var listening = false

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() { super.onCreate(); running = true }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            AndroidCompat.foreground(this, ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } catch (_: Exception) { stopSelf(); return START_NOT_STICKY }
        if (intent?.action == STOP) disable(this)
        else if (!Store(this).prefs.getBoolean("gps.auto", false) || !allowed(this)) stopSelf()
        else if (!listening) {
            // Every enabled provider the permission allows; the passive one also brings the fixes
            // other apps ask for.
            manager.getProviders(true).filter { it in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER) }.forEach {
                runCatching { manager.requestLocationUpdates(it, 5 * 60_000L, 500f, this, Looper.getMainLooper()); listening = true }
            }
        }
        return START_NOT_STICKY
    }

    override fun onLocationChanged(value: Location) {
        if (!GpsPlace.usable(value)) return
        worker.execute {
            val found = runCatching { PlaceCatalog(applicationContext).use { it.nearest(value.latitude, value.longitude) } }.getOrNull()
            val current = CalendarData(this).place()
            val place = PrayerPlace(found?.label(L.code(this)) ?: "موقعیت من", value.latitude, value.longitude, found?.zone ?: current.zone)
            val moved = FloatArray(1).also { Location.distanceBetween(current.latitude, current.longitude, place.latitude, place.longitude, it) }[0]
            // Outside the catalog the name stays the same, so only a move of over 5 km counts.
            if (place.name != current.name || place.zone != current.zone || (found == null && moved > 5_000f)) handler.post {
                if (!running || !Store(this).prefs.getBoolean("gps.auto", false)) return@post
                runCatching { GpsPlace.save(this, place, value.accuracy, value.time) }
                getSystemService(NotificationManager::class.java)!!.notify(ID, notification())
            }
        }
    }

    @Deprecated("Legacy provider callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit

    override fun onDestroy() {
        running = false
        if (listening) runCatching { manager.removeUpdates(this) }
        worker.shutdownNow()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** Shows the current place; a tap opens the location screen and the action stops auto mode. */
    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(NotificationChannel(CHANNEL, L.tr(this, "تغییر خودکار شهر"), NotificationManager.IMPORTANCE_LOW))
        return AndroidCompat.notification(this, CHANNEL).setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(L.tr(this, "تغییر خودکار شهر")).setContentText(CalendarData(this).place().name).setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, LocationActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .addAction(Notification.Action.Builder(null, L.tr(this, "توقف"), PendingIntent.getService(this, 0, Intent(this, AutoLocationService::class.java).setAction(STOP), PendingIntent.FLAG_IMMUTABLE)).build())
            .build()
    }

    companion object {
        private const val ID = 860
        private const val CHANNEL = "auto_location_v1"
        private const val STOP = "ir.mivavia.silent.AUTO_LOCATION_STOP"
        @Volatile private var running = false

        fun allowed(c: Context) = listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            .any { c.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

        /** Called on each screen's resume: starts the service only when auto mode is on, allowed and not yet running. */
        fun resume(c: Context) {
            if (running || !Store(c).prefs.getBoolean("gps.auto", false) || !allowed(c)) return
            runCatching { AndroidCompat.startService(c, Intent(c, AutoLocationService::class.java)) }
        }

        /** Turns auto mode off for good (until turned on again) and stops the service with its notification. */
        fun disable(c: Context) {
            Store(c).prefs.edit().putBoolean("gps.auto", false).commit()
            c.stopService(Intent(c, AutoLocationService::class.java))
        }
    }
}
