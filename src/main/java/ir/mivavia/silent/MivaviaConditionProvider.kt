package ir.mivavia.silent

import android.net.Uri
import android.service.notification.Condition
import android.service.notification.ConditionProviderService

/** Owner of the automatic DND rule; SilentEngine sets the rule's state, this only reports it. */
class MivaviaConditionProvider : ConditionProviderService() {
    override fun onConnected() {}
    override fun onSubscribe(conditionId: Uri) {
        val store = Store(this)
        val on = store.session() != null && store.prefs.getBoolean("armed", false)
        notifyCondition(Condition(conditionId, "آسا", if (on) Condition.STATE_TRUE else Condition.STATE_FALSE))
    }
    override fun onUnsubscribe(conditionId: Uri) {}
}
