/*
 * Builds an AutomaticZenRule for a Preset, owned by MivaviaConditionProvider and configured
 * through MainActivity, passing the condition Uri through unchanged. Whitelist presets get a
 * ZenPolicy with the priority filter, and all others get no policy with the alarms-only filter.
 */
package ir.mivavia.silent

import android.app.AutomaticZenRule
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Build
import android.service.notification.ZenPolicy

/** Creates the automatic DND rule; requires API 29. */
object DndRules29 {
    fun create(c: Context, preset: Preset, condition: Uri): AutomaticZenRule {
        // Throws IllegalStateException below API 29, where ZenPolicy and this rule constructor are
        // unavailable.
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        val policy = if (preset.whitelist) {
            ZenPolicy.Builder()
                .disallowAllSounds()
                .allowAlarms(true)
                .allowMedia(true)
                .allowSystem(false)
                .allowCalls(ZenPolicy.PEOPLE_TYPE_STARRED)
                // Messages are blocked; only starred contacts may call.
                .allowMessages(ZenPolicy.PEOPLE_TYPE_NONE)
                .allowRepeatCallers(false)
                .showAllVisualEffects()
                .also { if (Build.VERSION.SDK_INT >= 30) it.allowConversations(ZenPolicy.CONVERSATION_SENDERS_NONE) }
                .also { if (Build.VERSION.SDK_INT >= 35) it.allowPriorityChannels(false) }
                .build()
        } else null
        // The name is a fixed prefix plus the preset title. The final true creates the rule
        // enabled.
        return AutomaticZenRule(
            "آسا • ${preset.title}",
            ComponentName(c, MivaviaConditionProvider::class.java),
            ComponentName(c, MainActivity::class.java),
            condition,
            policy,
            if (preset.whitelist) NotificationManager.INTERRUPTION_FILTER_PRIORITY
            else NotificationManager.INTERRUPTION_FILTER_ALARMS,
            true,
        )
    }
}
