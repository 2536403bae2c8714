package ir.mivavia.silent

import android.app.Application

/**
 * Registers AzanInApp, so an alert due while the app is open is shown over the resumed screen.
 */
class SilentApplication : Application() {
    override fun onCreate() { super.onCreate(); registerActivityLifecycleCallbacks(AzanInApp) }
}
