/*
 * Fetches RSS and Atom feeds from a stored source list, parses them into Headline records and
 * caches the result in shared preferences as JSON. update asks feeds for the list, which runs a
 * one-time migration first, then fetches each source through OnlineData, parses it and records a
 * per-source status. It then interleaves the headlines and stores them, and read turns that JSON
 * back into headlines. feeds and update are synchronized on the object, so a migration and a
 * refresh never run at the same time.
 */
package ir.mivavia.silent

import android.content.Context
import android.net.Network
import android.net.Uri
import android.text.Html
import android.util.Xml
import java.io.IOException
import java.io.InterruptedIOException
import java.io.StringReader
import java.net.URL
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

object NewsData {
	/**
	 * Insertion order is kept, so defaults lists the URLs in the order written here.
	 */
	val catalog = linkedMapOf(
		"ایرنا" to "https://www.irna.ir/rss",
		"خبرگزاری فارس" to "https://farsnews.ir/rss",
		"کیهان" to "https://kayhan.ir/fa/rss/allnews",
		"خبرگزاری مهر" to "https://www.mehrnews.com/rss",
		"خبرآنلاین" to "https://www.khabaronline.ir/rss",
		"خبرگزاری دانشجو" to "https://snn.ir/fa/rss/allnews",
		"تسنیم" to "https://www.tasnimnews.com/fa/rss/feed/0/8/0",
	)
	val defaults = catalog.values.toList()

	@Synchronized
	fun feeds(c: Context): List<String> {
		val prefs = Store(c).prefs
		// One-time migration: drops the BBC world feed and tops the list up with defaults
		if (!prefs.getBoolean("news.sources370", false)) {
			val old = (prefs.getString("news.feeds", null)?.lines()?.map { it.trim() }
				?.filter { it.isNotBlank() }).orEmpty()
			val retained = old.filterNot { it == "https://feeds.bbci.co.uk/news/world/rss.xml" }.distinct()
			// The take applies only to the added defaults, capping the list at 10; e.g. 4 retained
			// URLs, one a default, leave 6 defaults to add, giving 10.
			val next = if (old.isEmpty()) defaults else retained + defaults.filter { it !in retained }
				.take((10 - retained.size).coerceAtLeast(0))
			val edit = prefs.edit().putBoolean("news.sources370", true)
				.putString("news.feeds", next.joinToString("\n"))
			// Cached headlines from the removed feed are dropped along with their timestamp.
			if (old.any { it.contains("feeds.bbci.co.uk/news/world/") }) edit.remove("news.items").remove("news.updated")
			// If the commit fails, this throws and the flag stays unset, so the migration runs
			// again on the next call.
			check(edit.commit())
		}
		// Only a missing key falls back to defaults; a stored empty string yields an empty list.
		return prefs.getString("news.feeds", null)?.lines()?.map { it.trim() }
			?.filter { it.isNotBlank() }?.take(10) ?: defaults
	}
	/**
	 * Falls back to the URL's host and then to the raw URL when the URL is not in the catalog.
	 */
	fun sourceName(url: String) = catalog.entries.firstOrNull { it.value == url }?.key ?: Uri.parse(url).host ?: url
	/**
	 * Missing or malformed stored JSON gives an empty object.
	 */
	fun status(c: Context) = runCatching { JSONObject(Store(c).prefs.getString("news.sourceStatus", "{}")) }.getOrElse { JSONObject() }

	/**
	 * One malformed entry makes the whole result empty, and date is optional.
	 */
	fun read(c: Context): List<Headline> = runCatching {
		val a = JSONArray(Store(c).prefs.getString("news.items", "[]"))
		(0 until a.length()).map { val o = a.getJSONObject(it); Headline(o.getString("title"), o.getString("link"), o.getString("source"), o.optString("date")) }
	}.getOrDefault(emptyList())

	@Throws(IOException::class, XmlPullParserException::class)
	fun parse(xml: String, source: String): List<Headline> {
		// Documents with DTDs or entity declarations are rejected outright
		if (xml.contains("<!DOCTYPE", true) || xml.contains("<!ENTITY", true)) throw IllegalArgumentException("قالب خبر پشتیبانی نمی‌شود")
		val parser = Xml.newPullParser()
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
		parser.setInput(StringReader(xml))
		var insideEntry = false; var entryTitle = ""; var entryLink = ""; var entryDate = ""; var event = parser.eventType
		val out = ArrayList<Headline>()
		// Parsing stops once 120 headlines are collected.
		while (event != XmlPullParser.END_DOCUMENT && out.size < 120) {
			when {
				event == XmlPullParser.START_TAG && (parser.name == "item" || parser.name == "entry") -> {
					insideEntry = true
					entryTitle = ""; entryLink = ""; entryDate = ""
				}
				// nextText moves the parser to the closing tag, so the loop resumes after this
				// element.
				event == XmlPullParser.START_TAG && insideEntry && parser.name == "title" -> entryTitle = parser.nextText().take(600)
				event == XmlPullParser.START_TAG && insideEntry && parser.name == "link" -> {
					val href = parser.getAttributeValue(null, "href")
					// Atom links carry the URL in href; only plain or alternate links are taken
					if (href == null) entryLink = parser.nextText()
					else if (parser.getAttributeValue(null, "rel") in listOf(null, "alternate")) entryLink = href
				}
				event == XmlPullParser.START_TAG && insideEntry && parser.name in listOf("pubDate", "updated", "published") -> entryDate = parser.nextText().take(100)
				event == XmlPullParser.END_TAG && parser.name in listOf("item", "entry") -> {
					insideEntry = false
					val title = Html.fromHtml(entryTitle, Html.FROM_HTML_MODE_LEGACY).toString().trim()
					val link = runCatching { OnlineData.url(URL(URL(source), entryLink).toString()).toString() }.getOrNull()
					if (title.isNotBlank() && link != null) out += Headline(title, link, Uri.parse(source).host ?: source, entryDate)
				}
			}
			event = parser.next()
		}
		// When links repeat, the first headline is kept.
		return out.distinctBy { it.link }
	}

	@Synchronized
	fun update(c: Context, network: Network? = null, background: Boolean = false): String {
		val sources = feeds(c); val status = JSONObject(); val fetched = mutableListOf<Headline>(); var failed = 0; var updated = 0L
		for (source in sources) {
			// A background refresh stops as soon as refreshing is turned off.
			if (Thread.currentThread().isInterrupted || background && !NewsRefresh.enabled(c)) throw InterruptedIOException()
			try {
				val response = OnlineData.get(c, source, NewsRefresh.minutes(c) * 60_000L, network)
				val parsed = parse(response.body, source)
				// A feed that parses to nothing counts as failed.
				require(parsed.isNotEmpty())
				fetched += parsed; updated = max(updated, response.received); status.put(source, "دریافت شد")
			} catch (e: Exception) {
				failed++; status.put(source, "خوراک خبر در دسترس نیست")
			}
		}
		// The status is saved only if the source list did not change during fetching.
		if (sources == feeds(c)) Store(c).prefs.edit().putString("news.sourceStatus", status.toString()).commit()
		if (fetched.isEmpty()) throw IllegalArgumentException("خبر تازه دریافت نشد؛ نشانی RSS و اتصال اینترنت را بررسی کنید")
		// Checked before writing, so an outdated fetch never overwrites the cache.
		if (Thread.currentThread().isInterrupted || sources != feeds(c) || background && !NewsRefresh.enabled(c)) throw InterruptedIOException()
		val items = JSONArray()
		// Interleave headlines round-robin across sources
		fetched.groupBy { it.source }.values.let { groups ->
			(0 until (groups.maxOfOrNull { it.size } ?: 0)).flatMap { index -> groups.mapNotNull { it.getOrNull(index) } }
		}.distinctBy { it.link }.take(120).forEach {
			items.put(JSONObject().put("title", it.title).put("link", it.link).put("source", it.source).put("date", it.date))
		}
		// The stored time is the newest received time among successful fetches.
		Store(c).prefs.edit().putString("news.items", items.toString()).putLong("news.updated", updated).commit()
		return if (failed > 0) "بخشی از منابع در دسترس نبود؛ سایر خبرها به‌روز شدند" else "خبرها به‌روز شدند"
	}
}
