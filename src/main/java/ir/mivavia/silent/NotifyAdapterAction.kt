package ir.mivavia.silent

/** Redraws the entry list. */
class NotifyAdapterAction(private val adapter: EntryAdapter) : () -> Unit {
    /**
     * Rebinds every row rather than tracking which one changed.
     */
    override fun invoke() {
        adapter.notifyDataSetChanged()
    }
}
