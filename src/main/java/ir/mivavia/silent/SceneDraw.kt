package ir.mivavia.silent

/**
 * نتیجهٔ یک قرعه‌کشی در کیسهٔ صحنه.
 * [chosen] همین الان بازی می‌شود؛ [remaining] بقیهٔ کیسه برای قرعه‌های بعدی است.
 */
data class SceneDraw(val chosen: Int, val remaining: List<Int>)
