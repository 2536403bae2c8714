package ir.mivavia.silent

import kotlin.random.Random

object SceneShuffle {

    /** صحنه‌های شب. */
    val night: List<Int> = listOf(4, 7, 11, 15, 22, 26, 27, 38, 40)

    /** بقیهٔ صحنه‌های ۱ تا ۴۰. */
    val day: List<Int> = (1..40).filter { it !in night }

    /** صحنه‌های تاریک. */
    fun dark(prayer: Int): Boolean = prayer == 4 || prayer == 7

    /**
     * یک مرحله از [remaining] (فقط آن‌هایی که در [pool] هستند) بیرون می‌کشد.
     * اگر چیزی نماند، [pool] دوباره بُر زده می‌شود و اگر اولینش همان [last] بود،
     * به تهِ کیسه می‌رود تا پشت‌سرهم تکرار نشود.
     */
    fun draw(
        pool: List<Int>,
        remaining: List<Int>,
        last: Int,
        random: Random = Random.Default,
    ): SceneDraw {
        // The pool must be non-empty and without duplicates, so the bag can always yield a scene
        // and no scene appears twice in one round.
        require(pool.isNotEmpty() && pool.distinct().size == pool.size)
        var bag = remaining.filter { it in pool }.distinct()
        if (bag.isEmpty()) {
            bag = pool.shuffled(random)
            // After a refill, a first scene equal to last moves to the end, so no scene plays
            // twice in a row. A one-scene pool must repeat.
            if (bag.size > 1 && bag.first() == last) bag = bag.drop(1) + bag.first()
        }
        return SceneDraw(chosen = bag.first(), remaining = bag.drop(1))
    }
}
