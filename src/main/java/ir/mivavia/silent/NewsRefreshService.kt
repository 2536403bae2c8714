/*
 * Runs a news refresh when the scheduled job fires. onStartJob hands NewsData.update to a single
 * worker thread and posts the result to the main thread. There it refreshes the widgets or records
 * the error, then finishes the job. The active field ties each result to its job, so results from
 * stopped or destroyed jobs are dropped.
 */
package ir.mivavia.silent

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import java.util.concurrent.Executors
import java.util.concurrent.Future

class NewsRefreshService : JobService() {
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private var task: Future<*>? = null
    private var active: JobParameters? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // Returning false tells the scheduler no work is pending for this run.
        if (!NewsRefresh.enabled(this) || !getSystemService(UserManager::class.java).isUserUnlocked) return false
        active = params
        task = executor.submit(Runnable {
            val result = runCatching {
                // A job-specific network is only passed on API 28 and above.
                NewsData.update(this, if (Build.VERSION.SDK_INT >= 28) params.network else null, true)
            }
            if (!Thread.currentThread().isInterrupted) handler.post {
                // Drops the result when onStopJob or onDestroy has already cleared or replaced the
                // active job.
                if (active != params) return@post
                active = null
                result.onSuccess {
                    if (NewsRefresh.enabled(this)) {
                        Widgets.updateAll(this)
                        ir.mivavia.silent.Store(this).prefs.edit().remove("news.error").commit()
                    }
                }
                result.exceptionOrNull()?.let {
                    // Keeps at most 200 characters of the failure message.
                    ir.mivavia.silent.Store(this).prefs.edit().putString("news.error", it.message?.take(200)).commit()
                }
                jobFinished(params, false)
            }
        })
        // True means the work continues asynchronously until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        if (active == params) {
            active = null
            task?.cancel(true)
        }
        // False asks the scheduler not to retry the stopped run.
        return false
    }

    override fun onDestroy() {
        active = null
        task?.cancel(true)
        executor.shutdownNow()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
