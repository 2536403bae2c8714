package ir.mivavia.silent

/** The dhikr list adapter under the name SearchAction and NotifyAdapterAction use. */
typealias EntryAdapter = DhikrEntryAdapter
