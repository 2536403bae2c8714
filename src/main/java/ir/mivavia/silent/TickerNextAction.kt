/*
 * Moves the news ticker forward one screen by calling seekScreens(1).
 */
package ir.mivavia.silent

internal class TickerNextAction(private val ticker: NewsTickerView) : () -> Unit {
    override fun invoke() = ticker.seekScreens(1)
}
