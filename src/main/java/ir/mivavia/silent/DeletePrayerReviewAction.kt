package ir.mivavia.silent

internal class DeletePrayerReviewAction(private val activity: ToolsActivity) : Function0<Unit> {
    override fun invoke() {
        // Deletes by the same "prayer-review" id that SavePrayerReviewAction saves under.
        Reminders(activity).delete("prayer-review")
        L.toast(activity, "یادآور حذف شد")
    }
}
