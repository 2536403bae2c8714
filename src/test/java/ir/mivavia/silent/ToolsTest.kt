/*
 * Opens single activities under Robolectric and drives them through their own views. Labels are
 * found by text or content description, and dialog fields are found by type and index in the
 * latest AlertDialog. Results are checked in the shared preferences, Notes, Reminders, the
 * clipboard and widget views. Each tap idles the main looper so posted work lands before the next
 * assertion. Tests that go to the network wait on fetched(), which polls for the toast that ends
 * the fetch.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The tools screen and the reader; news and weather come from stubs/server.py (stubs/start.sh). */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every access builds a new Store and reads the preferences as they are at that
     * moment.
     */
    private val p get() = Store(app).prefs
    private val stub = "https://news.stub.test"

    /**
     * The "tool" extra selects which tool the activity shows; setup() runs it through create,
     * start and resume.
     */
    private fun open(tool: String): ToolsActivity =
        Robolectric.buildActivity(ToolsActivity::class.java, Intent(app, ToolsActivity::class.java).putExtra("tool", tool)).setup().get()

    /**
     * Pre-order flattening, root first, so index-based lookups follow on-screen tree order.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts(a: Activity) = views(a.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The first match in tree order wins, matching either text or contentDescription; if nothing
     * matches, first() throws and the test fails.
     */
    private fun find(a: Activity, label: String) = views(a.window.decorView).first { (it as? TextView)?.text?.toString() == label || it.contentDescription == label }
    private fun tap(a: Activity, label: String) { find(a, label).performClick(); idle() }
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Looks only inside the latest dialog's window; i counts views of type T in pre-order, so
     * field<EditText>(1) is the second edit field.
     */
    private inline fun <reified T : View> field(i: Int = 0) = views(dialog().window!!.decorView).filterIsInstance<T>()[i]
    private fun confirm() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    /**
     * Lets assertions written with ASCII digits, such as "2025" or a regex with \d, match
     * displayed text.
     */
    private fun latin(s: String) = Presentation.digits(s, "en")

    /** Waits for the toast that ends a background fetch. */
    private fun fetched(): String {
        // Up to 300 rounds of 100 ms, about 30 seconds. The looper is idled each round so results
        // posted from the background are delivered, and the progress toast is ignored as a result.
        repeat(300) {
            idle()
            ShadowToast.getTextOfLatestToast()?.toString()?.takeIf { it != "در حال دریافت…" }?.let { return it }
            Thread.sleep(100)
        }
        error("no result")
    }

    @Test fun eachToolOpensFromItsIntentWithItsContent() {
        mapOf("news" to "نشانی‌های RSS", "news-sources" to "ایرنا", "notes" to "＋ یادداشت", "prayers" to "نماز صبح",
            "travel" to "مرجع تقلید: انتخاب نشده", "weather" to "تهران", "convert" to "تبدیل", "dhikr" to "شروع دوباره",
        ).forEach { (tool, content) ->
            val shown = texts(open(tool))
            // The tool's home-tile label must be on screen, except for news-sources; the content
            // only has to be a substring of some text.
            assertTrue(tool, HomeTiles.label(tool) in shown || tool == "news-sources")
            assertTrue(tool, shown.any { content in it })
        }
    }

    @Test fun newsFromTheStandInShowsInTheToolAndTheWidget() {
        val m = AppWidgetManager.getInstance(app)
        // Binds widget id 7 to NewsWidget so the update has a widget to redraw, which
        // getViewFor(7) reads later.
        shadowOf(m).addBoundWidget(7, AppWidgetProviderInfo().apply { provider = ComponentName(app, NewsWidget::class.java) })
        val a = open("news")
        tap(a, "نشانی‌های RSS")
        // Two feeds are entered, one per line.
        field<EditText>().setText("$stub/rss/iran\n$stub/atom/world")
        confirm()
        tap(a, "به‌روزرسانی")
        // The confirm after the update button is what the next assertion expects to turn
        // online.news on.
        confirm()
        assertTrue(p.getBoolean("online.news", false))
        assertEquals("خبرها به‌روز شدند", fetched())
        // Each headline is expected on the second line, index 1, of its stub file.
        val titles = listOf("iran", "world").map { File("stubs/news/$it.txt").readLines()[1] }
        titles.forEach { assertTrue(it, it in texts(a)) }
        // The ticker exposes its headlines through its content description, not its visible text.
        val ticker = views(shadowOf(m).getViewFor(7)).first { it.id == R.id.ticker_pages }.contentDescription.toString()
        titles.forEach { assertTrue(it, it in ticker) }
    }

    @Test fun newsSourcesSaveAndCloseWhenTheSchedulerRefusesTheJob() {
        val a = open("news-sources")
        p.edit().putBoolean("online.news", true).commit()
        // Scheduling the refresh job with NewsRefresh.ID is made to fail, yet saving must still
        // toast and finish the screen.
        shadowOf(a.getSystemService(JobScheduler::class.java)).failOnJob(NewsRefresh.ID)
        tap(a, "ذخیره")
        assertEquals("منابع ذخیره شدند", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }

    @Test fun invalidFeedAddressesAreRefusedWithTheirMessage() {
        val a = open("news")
        val feeds = NewsData.feeds(app)
        tap(a, "نشانی‌های RSS")
        field<EditText>().setText("http://news.stub.test/rss/iran")
        confirm()
        // A rejected address keeps the dialog open, sets the field error and leaves the stored
        // feeds unchanged.
        assertTrue(dialog().isShowing)
        assertEquals("نشانی معتبر HTTPS وارد کنید", field<EditText>().error)
        assertEquals(feeds, NewsData.feeds(app))
        // OnlineData.url rejects a plain-http scheme, a user-info part, a non-default port and an
        // over-long path, all with the same message.
        listOf("http://a.test/rss", "https://u@a.test/rss", "https://a.test:8443/rss", "https://a.test/" + "x".repeat(2048))
            .forEach { assertEquals(it, "نشانی معتبر HTTPS وارد کنید", runCatching { OnlineData.url(it) }.exceptionOrNull()?.message) }
        // OnlineData.get rejects loopback, private, link-local, unspecified and IPv6 loopback
        // hosts.
        listOf("127.0.0.1", "10.1.2.3", "172.16.0.1", "192.168.1.1", "169.254.1.1", "0.0.0.0", "[::1]").forEach {
            assertEquals(it, "نشانی شبکهٔ عمومی وارد کنید", runCatching { OnlineData.get(app, "https://$it/rss") }.exceptionOrNull()?.message)
        }
        // A feed the stand-in doesn't have fails the update and is marked in the sources' status.
        p.edit().putString("news.feeds", "$stub/rss/missing").commit()
        // The failure reaches the caller as an exception, and status() records a message for the
        // failing feed URL.
        assertEquals("خبر تازه دریافت نشد؛ نشانی RSS و اتصال اینترنت را بررسی کنید", runCatching { NewsData.update(app) }.exceptionOrNull()?.message)
        assertEquals("خوراک خبر در دسترس نیست", NewsData.status(app).getString("$stub/rss/missing"))
    }

    @Test fun feedsParseByTheirRules() {
        val feed = "https://news.stub.test/rss/x"
        val rss = """<rss><channel><item><title>A &amp; B</title><link>/a</link></item><item><title>Plain</title><link>http://x.test/b</link></item>
            <item><title>Again</title><link>https://news.stub.test/a</link></item></channel></rss>"""
        // "&amp;" is decoded, and the relative link "/a" is resolved against the feed URL. The
        // http link and the later repeat of the resolved link both yield no headline. The source
        // is the feed's host, and the date is empty when the RSS item has none.
        assertEquals(listOf(Headline("A & B", "https://news.stub.test/a", "news.stub.test", "")), NewsData.parse(rss, feed))
        val atom = """<feed xmlns="http://www.w3.org/2005/Atom"><entry><title>C</title><link rel="self" href="https://x.test/self"/>
            <link href="https://x.test/c"/><updated>2025-01-01T00:00:00Z</updated></entry></feed>"""
        // The rel="self" link is passed over for the plain link, and <updated> becomes the date.
        assertEquals(listOf(Headline("C", "https://x.test/c", "news.stub.test", "2025-01-01T00:00:00Z")), NewsData.parse(atom, feed))
        // A DOCTYPE makes the whole document refused, even when the rest parses.
        assertEquals("قالب خبر پشتیبانی نمی‌شود", runCatching { NewsData.parse("<!DOCTYPE rss>$rss", feed) }.exceptionOrNull()?.message)
    }

    @Test fun notesAreAddedEditedCheckedAndDeleted() {
        val a = open("notes")
        tap(a, "＋ یادداشت")
        field<EditText>(0).setText("خرید هفته")
        field<EditText>(1).setText("نان\nشیر")
        // Selection 1 makes a checklist note (kind "check"), whose body lines become checkboxes.
        field<Spinner>().setSelection(1)
        confirm()
        val id = Notes.read(app).single().getString("id")
        assertEquals("check", Notes.read(app).single().getString("kind"))
        views(a.window.decorView).filterIsInstance<CheckBox>().first { it.text == "شیر" }.performClick()
        // Ticking the second line, index 1, stores checked as "1".
        assertEquals("1", Notes.read(app).single().getString("checked"))
        tap(a, "ویرایش")
        field<EditText>(0).setText("خرید ماه")
        confirm()
        val edited = Notes.read(app).single()
        // Editing keeps the id and the checked state while changing the title.
        assertEquals(listOf(id, "خرید ماه", "1"), listOf(edited.getString("id"), edited.getString("title"), edited.getString("checked")))
        assertTrue("خرید ماه" in texts(a))
        tap(a, "گزینه‌ها")
        // Item 2 of the options list leads to a confirmation; confirming deletes the note and
        // shows the empty-list text.
        shadowOf(dialog()).clickOnItem(2)
        idle()
        confirm()
        assertTrue(Notes.read(app).isEmpty())
        assertTrue("یادداشتی پیدا نشد" in texts(a))
        // An entry made on the calendar is edited where it was made, keeping its own fields.
        Notes.save(app, JSONObject().put("id", "d1").put("title", "جلسه").put("category", "note").put("eventDay", 20000L))
        a.render()
        tap(a, "ویرایش")
        assertEquals(DayEntryActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun thePrayerLogCountsQadaAndSetsTheReviewReminder() {
        val a = open("prayers")
        tap(a, "نماز صبح")
        shadowOf(dialog()).clickOnItem(2)
        idle()
        // The morning prayer is index 0 in the key; choosing option 2 stores the value 2 under
        // today's date.
        assertEquals(2, p.getInt("prayer.log.${CalendarData(app).today()}.0", 0))
        assertTrue("قضا" in texts(a))
        assertTrue("نمازهای قضا • ۱" in texts(a))
        // Moving to the previous day shows the unrecorded state, proving the log is kept per date.
        tap(a, "روز قبل")
        assertTrue("ثبت نشده" in texts(a) && "قضا" !in texts(a))
        tap(a, "یادآور بررسی روزانه")
        confirm()
        assertEquals("daily", Reminders(app).items().single { it.id == "prayer-review" }.repeat)
        tap(a, "حذف یادآور")
        assertTrue(Reminders(app).items().none { it.id == "prayer-review" })
    }

    @Test fun theConverterGivesTheThreeFormsAndCopiesThem() {
        val a = open("convert")
        // The pickers are taken in tree order and set to 1404, 1, 1; the expected results are 21
        // March 2025 and lunar year 1446.
        views(a.window.decorView).filterIsInstance<NumberPicker>().zip(listOf(1404, 1, 1)).forEach { (w, v) -> w.value = v }
        tap(a, "تبدیل")
        val shown = texts(a).map(::latin)
        assertTrue(shown.toString(), shown.any { it.startsWith("میلادی") && "21" in it && "2025" in it })
        assertTrue(shown.toString(), shown.any { it.startsWith("قمری") && "1446" in it })
        tap(a, "کپی")
        // The copied text equals the solar date formatted for 2025-03-21.
        assertEquals(Presentation.date(LocalDate.of(2025, 3, 21), "solar", true, "fa"),
            app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        tap(a, "دیدن ۱۰ روز بعد ▾")
        // Expanding the list reaches 2025-03-31, ten days after the converted date.
        assertTrue(texts(a).any { Presentation.orderedDate(Presentation.date(LocalDate.of(2025, 3, 31), "gregorian", true, "fa")) in it })
    }

    @Test fun theWeatherFromTheStandInShowsTheTemperatureForThePlace() {
        fun temperature(name: String, lat: Double, lon: Double): Int {
            // Saves the place at index 0 so the weather tool opens on it.
            CalendarData(app).savePlace(PrayerPlace(name, lat, lon, "UTC"), 0)
            val a = open("weather")
            assertTrue(name in texts(a))
            tap(a, "دریافت آب‌وهوا")
            // The consent dialog is confirmed only while online.weather is still off, so the
            // second call skips it.
            if (!p.getBoolean("online.weather", false)) confirm()
            assertEquals("آب\u200cوهوا به\u200cروز شد", fetched())
            // Takes the first text that starts with an optional minus, digits and a degree sign,
            // and parses the number before the sign.
            return latin(texts(a).first { Regex("^-?\\d+°").containsMatchIn(latin(it)) }).substringBefore('°').toInt()
        }
        // The stand-in's forecast is colder far from the equator.
        assertTrue(temperature("ترومسو", 69.65, 18.96) + 8 < temperature("بندرعباس", 27.18, 56.27))
    }

    @Test fun theReaderOpensAReadingAndKeepsItsPosition() {
        // Tapping a reading in the catalog starts a new activity whose intent carries the
        // "reading" extra checked next.
        tap(Robolectric.buildActivity(ReaderActivity::class.java).setup().get(), "سورهٔ حمد")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("fatiha", intent.getStringExtra("reading"))
        val first = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup()
        idle()
        val lines = views(first.get().window.decorView).first { it.tag == "reader-lines" } as ViewGroup
        assertTrue(texts(first.get()).any { it.startsWith(ReadingCatalog.lines(app, "fatiha")[0].text) })
        val scroll = views(first.get().window.decorView).filterIsInstance<ScrollView>().first()
        // Scrolls 5 px into the fifth line, index 4. Destroying the activity must store position 4
        // and offset 5.
        scroll.scrollTo(0, lines.top + lines.getChildAt(4).top + 5)
        first.pause().stop().destroy()
        assertEquals(listOf(4, 5), listOf(p.getInt("reader.fatiha.position", -1), p.getInt("reader.fatiha.offset", -1)))
        val again = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
        idle()
        val restored = views(again.window.decorView).filterIsInstance<ScrollView>().first()
        val list = views(again.window.decorView).first { it.tag == "reader-lines" } as ViewGroup
        // A fresh activity from the same intent must come back to exactly that scroll position.
        assertEquals(list.top + list.getChildAt(4).top + 5, restored.scrollY)
    }
}
