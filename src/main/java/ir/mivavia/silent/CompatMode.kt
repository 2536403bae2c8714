/*
 * Silences the device before Android 15 by setting the interruption filter and, in whitelist mode,
 * a priority policy, and later undoes only what it changed. start saves the original policy, the
 * applied policy and progress flags to preferences before touching the system. restore reads them
 * back, checks whether the live policy still equals the applied one, lets Lifecycle decide what to
 * revert, then clears the keys. restore does nothing when no original was saved.
 */
package ir.mivavia.silent

import android.app.NotificationManager
import android.app.NotificationManager.Policy
import android.content.Context
import android.os.Build
import org.json.JSONObject

class CompatMode(context: Context) {
    private val store = Store(context)
    private val notifications = context.getSystemService(NotificationManager::class.java)

    /**
     * Stores the policy fields as JSON ints; conversations is written as 0 below Android 11, where
     * the field does not exist.
     */
    private fun Policy.encode(): String = JSONObject()
        .put("categories", priorityCategories)
        .put("calls", priorityCallSenders)
        .put("messages", priorityMessageSenders)
        .put("visual", suppressedVisualEffects)
        .put(
            "conversations",
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) priorityConversationSenders else 0,
        )
        .toString()

    /**
     * Reverses encode; a missing key or malformed JSON throws. Below Android 11 the stored
     * conversations value is ignored.
     */
    private fun decode(raw: String): Policy = JSONObject(raw).run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Policy(
                getInt("categories"),
                getInt("calls"),
                getInt("messages"),
                getInt("visual"),
                getInt("conversations"),
            )
        } else {
            Policy(getInt("categories"), getInt("calls"), getInt("messages"), getInt("visual"))
        }
    }

    /**
     * Compares field by field, skipping conversation senders before Android 11, so restore can
     * tell whether something else changed the policy after start.
     */
    private fun Policy.matches(other: Policy): Boolean = priorityCategories == other.priorityCategories &&
        priorityCallSenders == other.priorityCallSenders &&
        priorityMessageSenders == other.priorityMessageSenders &&
        suppressedVisualEffects == other.suppressedVisualEffects &&
        (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                priorityConversationSenders == other.priorityConversationSenders
            )

    /**
     * Requires the filter to be at ALL, so start never begins while another Do Not Disturb mode is
     * already active.
     */
    fun canStart(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM &&
        notifications.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL

    fun start(whitelist: Boolean) {
        check(canStart()) {
            "روش سازگار فقط در اندروید ۸ تا ۱۴ و بدون حالت مزاحم نشوید دیگر قابل شروع است"
        }
        // Captured before any change so restore can put it back.
        val original = notifications.notificationPolicy
        // Alarms and media always pass; calls are added only for whitelist.
        val categories = Policy.PRIORITY_CATEGORY_ALARMS or Policy.PRIORITY_CATEGORY_MEDIA or
            if (whitelist) Policy.PRIORITY_CATEGORY_CALLS else 0
        val applied = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Policy(categories, 2, 2, original.suppressedVisualEffects, 3)
        } else {
            Policy(categories, 2, 2, original.suppressedVisualEffects)
        }
        // Only whitelist uses the priority filter, where the applied policy takes effect;
        // otherwise the alarms-only filter is set and the policy is never written, which
        // policyTouched records.
        val filter = if (whitelist) {
            NotificationManager.INTERRUPTION_FILTER_PRIORITY
        } else {
            NotificationManager.INTERRUPTION_FILTER_ALARMS
        }
        // Committed synchronously before any system change, with filterTouched false, so a stop
        // partway through start still leaves restore a record of what may have been done.
        check(
            store.prefs.edit()
                .putString("backend", "compat")
                .putString("compat.original", original.encode())
                .putString("compat.applied", applied.encode())
                .putInt("compat.filter", filter)
                .putBoolean("compat.policyTouched", whitelist)
                .putBoolean("compat.filterTouched", false)
                .commit(),
        )
        if (whitelist) notifications.notificationPolicy = applied
        // The flag is set before the filter call, so after any interruption restore treats the
        // filter as possibly changed.
        check(store.prefs.edit().putBoolean("compat.filterTouched", true).commit())
        notifications.setInterruptionFilter(filter)
    }

    fun restore() {
        val raw = store.prefs.getString("compat.original", null) ?: return
        val originalTouched = store.prefs.getBoolean("compat.policyTouched", false)
        // An original saved without its applied policy throws instead of guessing.
        val appliedRaw = store.prefs.getString("compat.applied", null)
            ?: error("Missing applied policy")
        val applied = decode(appliedRaw)
        val current = notifications.notificationPolicy
        // False means something else has changed the policy since start.
        val policyUnchanged = current.matches(applied)
        val filterTouched = store.prefs.getBoolean("compat.filterTouched", false)
        // The filter goes back to ALL only if start reached that step and Lifecycle agrees, given
        // the live filter, the saved one (-1 if absent) and the policy state. The flag is
        // persisted as false at once, so a repeated restore will not reset the filter again.
        if (
            filterTouched &&
            Lifecycle.restoreFilter(
                notifications.currentInterruptionFilter,
                store.prefs.getInt("compat.filter", -1),
                originalTouched,
                policyUnchanged,
            )
        ) {
            notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            check(store.prefs.edit().putBoolean("compat.filterTouched", false).commit())
        }
        if (Lifecycle.restorePolicy(originalTouched, policyUnchanged)) {
            notifications.notificationPolicy = decode(raw)
        }
        clear()
    }

    /**
     * Removes all compat keys with a synchronous commit; the backend key is left in place.
     */
    private fun clear() {
        check(
            store.prefs.edit()
                .remove("compat.original")
                .remove("compat.applied")
                .remove("compat.filter")
                .remove("compat.policyTouched")
                .remove("compat.filterTouched")
                .commit(),
        )
    }
}
