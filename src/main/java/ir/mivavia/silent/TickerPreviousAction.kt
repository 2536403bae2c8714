/*
 * Moves the news ticker back one screen by calling seekScreens(-1).
 */
package ir.mivavia.silent

internal class TickerPreviousAction(private val ticker: NewsTickerView) : () -> Unit {
    override fun invoke() = ticker.seekScreens(-1)
}
