/*
 * Starts one activity under Robolectric and follows each activity it hands off to, as long as the
 * current one finishes after starting another. It then prints the visible text of the last
 * activity and draws its window into a PNG. The system properties are read only once, when the
 * first intent is built. The later intents in the loop are the ones the activities themselves
 * started.
 */
package ir.mivavia.silent

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part when the app is started here (README): starts the manifest's launcher activity,
 * or -Dstart.activity=Name with -Dstart.extras=key=value,..., follows the activities it starts,
 * prints the text of each visible view in order and saves target/screen.png. Not part of the
 * normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val name = System.getProperty("start.activity").orEmpty()
        // A leading dot is dropped before the package is prefixed, so ".MainActivity" and
        // "MainActivity" both name ir.mivavia.silent.MainActivity; without a name, the `!!` fails
        // when the package has no launcher intent.
        var intent = if (name.isNotEmpty()) Intent().setClassName(app, "ir.mivavia.silent.${name.removePrefix(".")}")
        else app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Entries without '=' are skipped, and limit = 2 keeps later '=' in the value ("q=a=b"
        // gives key q, value "a=b"). "5" is put as an Int, "true"/"false" as a Boolean and
        // anything else as a String.
        System.getProperty("start.extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            when {
                value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        var activity: Activity
        // Each activity is set up and the main looper is idled before nextStartedActivity is read,
        // so intents posted during startup are seen. The loop stops at the first activity that
        // starts nothing, starts an intent with no component, or stays open.
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(app).nextStartedActivity
            if (next?.component == null || !activity.isFinishing) break
            intent = next
        }
        println("== ${activity.javaClass.simpleName}")
        val root = activity.window.decorView
        print(root)
        // Width and height are raised to at least 1, since Bitmap.createBitmap rejects a zero size
        // when the window has not been laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path is resolved against the working directory, whose target folder must
        // already exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== target/screen.png")
    }

    /**
     * Depth-first in child order; a view that is not VISIBLE hides its whole subtree, and blank
     * texts are not printed.
     */
    private fun print(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i))
    }
}
