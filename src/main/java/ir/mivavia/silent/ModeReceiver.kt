package ir.mivavia.silent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Stops the engine when our own automatic zen rule is disabled, removed or
// deactivated.
class ModeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "android.app.action.AUTOMATIC_ZEN_RULE_STATUS_CHANGED") return
        val engine = SilentEngine(context)
        val ruleId = intent.getStringExtra(
            "android.app.extra.AUTOMATIC_ZEN_RULE_ID"
        )
        if (ruleId != engine.store.prefs.getString("rule", null)) return
        val status = intent.getIntExtra(
            "android.app.extra.AUTOMATIC_ZEN_RULE_STATUS", -1
        )
        when (status) {
            // Disabled (2), removed (3) and deactivated (5).
            2,
            3,
            5 -> engine.stop()
            else -> {}
        }
    }
}
