/*
 * Turns headline titles into numbered page chunks and stops adding titles once the page cap would
 * be passed.
 */
package ir.mivavia.silent

object HeadlinePages {
    fun build(titles: List<String>, split: (String) -> List<String>): List<HeadlinePage> {
        val pages = mutableListOf<HeadlinePage>()
        for ((index, title) in titles.withIndex()) {
            // Blank chunks are dropped, so parts counts only nonblank text.
            val chunks = split(title).filter { it.isNotBlank() }
            // Stop before a headline would push the total past 80 pages.
            if (pages.isNotEmpty() && pages.size + chunks.size > 80) break
            // The first title is always kept, whatever its size; with 78 pages, a 3-chunk title
            // makes 81, so the loop ends there.
            pages += chunks.mapIndexed { part, text ->
                HeadlinePage(index, part, chunks.size, text)
            }
        }
        return pages
    }
}
