package ir.mivavia.silent

/**
 * `Comparator<Reminder>` that orders by absolute due-time ascending — used by
 * the reminder list sort inside [CalendarActivity.render].
 */

class ReminderDueComparator : Comparator<Reminder> {
    /**
     * compareValues avoids overflow from subtracting Long millis. Equal dues tie.
     */
    override fun compare(a: Reminder, b: Reminder): Int = compareValues(a.due, b.due)
}
