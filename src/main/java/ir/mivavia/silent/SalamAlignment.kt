/*
 * Decides whether heading deltas stayed within 10 degrees long enough to reveal.
 */
package ir.mivavia.silent

import kotlin.math.abs

/** Reveals once the heading has stayed within tolerance for the dwell time. */
class SalamAlignment{var revealed=false
        private set
    private var lastSample:Long?=null;private var since:Long?=null
    fun update(delta:Double,accurate:Boolean,now:Long):Boolean{
        if(!accurate||!delta.isFinite()||abs(delta)>TOLERANCE_DEGREES){interrupt();return revealed}
        // A sample over 350 ms after the last, or earlier than it, restarts the dwell; samples at
        // 0, 100, 200 and 260 reveal at 260.
        lastSample?.let{if(now<it||now-it>350L){since=null}};lastSample=now
        val started=since?.takeIf{now>=it}?:now;since=started
        if(now-started>=DWELL_MILLIS) revealed=true
        return revealed
    }
    fun reveal(){revealed=true}
    fun interrupt(){since=null;lastSample=null}
    fun reset(){interrupt();revealed=false}
    companion object{const val DWELL_MILLIS=250L;const val TOLERANCE_DEGREES=10.0}
}
