package ir.mivavia.silent

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Resolves a news marker to its article link and opens it, or falls back to the news tool. */
class NewsArticleActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val key = intent.getStringExtra("map").orEmpty()
        val linkMap = Store(this).prefs.getString("news.linkmap.$key", null)
        // With no stored link map for this key, nothing is resolved and the news tool opens
        // instead.
        val articleUrl = linkMap?.let {
            NewsLinks.resolve(it, intent.getDoubleExtra("fraction", .5), NewsTimeline.position(this))
        }
        if (articleUrl != null) NewsLinks.open(this, articleUrl)
        else startActivity(Intent(this, ToolsActivity::class.java).putExtra("tool", "news"))
        // Finished right away in both cases, so this activity never stays in the back stack.
        finish()
    }
}
