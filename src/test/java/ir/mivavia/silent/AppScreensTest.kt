/*
 * Drives the app's screens under Robolectric the way a user would and checks the results. It
 * covers onboarding, help search, home layout, theme and language, per-widget appearance, font
 * import, backup and restore, and the settings dialogs. Views are found by walking the whole decor
 * view tree and matching a tag, a content description or a predicate. When a click launches a
 * screen, next() takes the started intent off the shadow queue and starts that activity for real.
 * Results are read back from Store's preferences, from the files the app writes, and from the
 * dialogs and intents the shadows record.
 */
package ir.mivavia.silent

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read goes through a new Store(app).
     */
    private val prefs get() = Store(app).prefs

    /**
     * Runs pending main-looper work, so posted UI updates have finished before anything is
     * asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * setClass forces the target type onto the given intent, so callers can pass an Intent that
     * carries only extras.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get().also { idle() }
    /** The activity the app started last, started as the system would. */
    @Suppress("UNCHECKED_CAST")
    private fun next(): Activity {
        // Consumes the recorded intent; the !! calls fail the test if nothing was started or the
        // intent has no component.
        val i = shadowOf(app).nextStartedActivity
        return start(Class.forName(i.component!!.className) as Class<Activity>, i)
    }
    /**
     * Depth-first, pre-order list of the view and all its descendants; a view that is not a
     * ViewGroup contributes only itself.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * first throws when nothing matches, so each lookup also asserts that the view exists.
     */
    private fun find(a: Activity, match: (View) -> Boolean) = views(a.window.decorView).first(match)
    private fun tagged(a: Activity, tag: String) = find(a) { it.tag == tag }
    private fun described(a: Activity, text: String) = find(a) { it.contentDescription?.toString() == text }
    /**
     * Texts are joined with newlines in tree order, so a test can check neighbouring texts such as
     * "Settings\n".
     */
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().joinToString("\n") { it.text }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Opens MainActivity with page 3; the settings entries the tests click are reached from here.
     */
    private fun settings() = start(MainActivity::class.java, Intent().putExtra("page", 3))

    /**
     * Starts MainActivity with the launcher intent, as a tap on the app icon would; the screen it
     * then opens is read with next().
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

    @Test
    fun onboardingFromFirstLaunchToHome() {
        // On a first launch, MainActivity starts WelcomeActivity instead of the home screen.
        launch()
        var welcome = next() as WelcomeActivity
        tagged(welcome, "welcome-next").performClick()
        find(welcome) { it is TextView && it.text == "انتخاب دستی شهر یا روستا" }.performClick()
        // This assertion consumes the place-search intent, so the next call to next() does not
        // pick it up.
        assertEquals(PlaceSearchActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        tagged(welcome, "welcome-next").performClick()
        // The two next clicks have moved the wizard to step 2, and the step is stored in
        // preferences.
        assertEquals(2, prefs.getInt("guide.welcome.step", 0))
        // Leaving and opening the app again resumes at the same slide.
        welcome.finish()
        launch()
        welcome = next() as WelcomeActivity
        // The resumed screen's title confirms that it reopened at the stored step.
        assertEquals("اذان و یادآوری", (tagged(welcome, "welcome-title") as TextView).text)
        tagged(welcome, "welcome-next").performClick()
        tagged(welcome, "welcome-dnd").performClick()
        // The DND button opens the system screen for notification-policy access.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // From the resumed slide, these two clicks plus the one above end the wizard.
        repeat(2) { tagged(welcome, "welcome-next").performClick() }
        assertTrue(prefs.getBoolean("guide.welcome.done", false))
        assertTrue(welcome.isFinishing)
        // Finishing the wizard starts the screen that holds the home tiles.
        tagged(next(), "home-tiles")
        launch()
        // Once guide.welcome.done is set, a launch goes straight to CalendarActivity.
        assertEquals(CalendarActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun helpSearchFindsATopicAndOpensItsSection() {
        described(settings(), "راهنمای تصویری").performClick()
        val help = next() as HelpActivity
        val search = tagged(help, "help-search") as EditText
        // A search term that matches nothing shows the not-found message inside the topics list.
        search.setText("واژه‌ای که نیست")
        assertTrue("آموزشی پیدا نشد" in texts(tagged(help, "help-topics")))
        search.setText("قبله")
        // The qibla query narrows the list to exactly one topic.
        assertEquals(1, (tagged(help, "help-topics") as ViewGroup).childCount)
        tagged(help, "help-topic-qibla").performClick()
        tagged(help, "help-open-feature").performClick()
        assertTrue(next() is QiblaActivity)
        // The next-tutorial link leads back to the full list, whose text starts with its heading
        // and then the first topic.
        find(help) { it is TextView && it.text.startsWith("آموزش بعدی") }.performClick()
        assertTrue(texts(help.window.decorView).startsWith("همهٔ آموزش‌ها\nیادآورها"))
        // Every topic's "go to this section" reaches a screen of the app, or the calendar options dialog.
        HelpGuide.topics.forEach { topic ->
            HelpGuide.open(help, topic.key)
            val started = shadowOf(app).nextStartedActivity
            // A null start is accepted only for calendar-options; every other topic's intent must
            // resolve to an activity the app declares. The topic key is the failure message.
            assertTrue(topic.key, if (started == null) topic.key == "calendar-options" else app.packageManager.resolveActivity(started, 0) != null)
        }
        // The onboarding replay closes without marking anything done or opening the home screen.
        @Suppress("DEPRECATION") help.onBackPressed()
        // help-wizard replays the onboarding; skip must finish it, start nothing and leave
        // guide.welcome.done false.
        tagged(help, "help-wizard").performClick()
        val replay = next()
        tagged(replay, "welcome-skip").performClick()
        assertTrue(replay.isFinishing && shadowOf(app).nextStartedActivity == null)
        assertEquals(false, prefs.getBoolean("guide.welcome.done", false))
    }

    @Test
    fun tileAndSectionOrderShowOnHome() {
        described(settings(), "چیدمان خانه").performClick()
        val layout = next() as HomeLayoutActivity
        // Picks a tile count of nine, found by its digit label.
        find(layout) { it is TextView && it.text == "۹" }.performClick()
        tagged(layout, "layout-tile-0").performClick()
        // The picker lists HomeTiles.defaults in order, so qibla's index there selects it for slot
        // 0.
        shadowOf(dialog()).clickOnItem(HomeTiles.defaults.indexOf("qibla"))
        idle()
        // The news section goes two places up (past the hidden reminders), above the prayer times.
        repeat(2) { views(layout.window.decorView).filter { it.contentDescription == "بالاتر" }[layout.blocks.indexOf("news")].performClick() }
        tagged(layout, "home-layout-save").performClick()
        val home = start(CalendarActivity::class.java)
        assertEquals(HomeTiles.label("qibla"), tagged(home, "home-tile-0").contentDescription)
        assertEquals(9, views(home.window.decorView).count { it.tag?.toString()?.startsWith("home-tile-") == true })
        // Keeps the suffix of each home-block- tag; takeIf drops any tag that removePrefix left
        // unchanged.
        val blocks = views(home.window.decorView).mapNotNull { it.tag?.toString()?.removePrefix("home-block-")?.takeIf { t -> t != it.tag } }
        // The saved order appears top to bottom in view-tree order, and the nine tile slots show
        // the chosen count.
        assertEquals(listOf("dhikr", "month", "day", "news", "prayer", "tiles"), blocks)
        tagged(home, "home-tile-0").performClick()
        assertTrue(next() is QiblaActivity)
    }

    @Test
    fun themeLanguageAndTextSizeShowOnTheNextScreen() {
        described(settings(), "تم برنامه").performClick()
        // The theme dialog lists Themes.keys in order.
        shadowOf(dialog()).clickOnItem(Themes.keys.indexOf("midnight"))
        idle()
        // The next screen's text takes the midnight theme's light ink.
        assertEquals(-985601, (find(start(HelpActivity::class.java)) { it is TextView && it.text == "راهنمای تصویری آسا" } as TextView).currentTextColor)
        described(settings(), "ظاهر و زبان").performClick()
        var look = next() as AppearanceActivity
        val size = views(look.window.decorView).filterIsInstance<SeekBar>().first()
        // Calls the listener as a drag would: progress 3, then onStopTrackingTouch.
        shadowOf(size).onSeekBarChangeListener.run { onProgressChanged(size, 3, true); onStopTrackingTouch(size) }
        idle()
        look = start(AppearanceActivity::class.java)
        val language = views(look.window.decorView).filterIsInstance<Spinner>().first()
        // Spinner positions follow Presentation.languages for the app-wide screen.
        language.setSelection(Presentation.languages.indexOf("en"))
        idle()
        assertEquals("en", prefs.getString("language", null))
        // The lunar date offset stops at +3 days.
        look = start(AppearanceActivity::class.java, Intent().putExtra("lunarOnly", true))
        // The button is found by its English description because the language is now en; the
        // fourth click goes past the limit.
        repeat(4) { described(look, "One day forward").performClick() }
        assertEquals(3, CalendarData(app).lunarAdjust())
        val help = start(HelpActivity::class.java)
        // Size progress 3 appears as a 1.2 font scale on later screens.
        assertEquals(1.2f, help.resources.configuration.fontScale, .01f)
        assertEquals("en", help.resources.configuration.locales[0].language)
        // With en chosen, later screens are laid out left to right.
        assertEquals(View.LAYOUT_DIRECTION_LTR, help.window.decorView.layoutDirection)
    }

    @Test
    fun settingsShowInTheChosenLanguage() {
        // commit writes synchronously, so the screen built next reads the new language.
        prefs.edit().putString("language", "en").commit()
        val english = texts(settings().window.decorView)
        // No character in the U+0600..U+06FF block may remain on the English screen; the joined
        // text is the failure message.
        assertTrue(english, "Settings\n" in english && "Appearance and language" in english && english.none { it.code in 0x600..0x6ff })
        prefs.edit().putString("language", "ar").commit()
        val arabic = texts(settings().window.decorView)
        // Letters that Persian writes and Arabic doesn't (ی, ک, گ, پ, چ, ژ) and Persian digits.
        assertTrue(arabic, "الإعدادات\n" in arabic && "المظهر واللغة" in arabic && arabic.none { it in "یکگپچژ" || it in '۰'..'۹' })
    }

    @Test
    fun widgetAppearanceIsKeptForThatWidgetOnly() {
        val id = 41
        // Registers id 41 as a SingleWidget, so the appearance screen treats the id as a real
        // widget.
        shadowOf(AppWidgetManager.getInstance(app)).putWidgetInfo(id, AppWidgetProviderInfo().apply { provider = ComponentName(app, SingleWidget::class.java) })
        val look = start(AppearanceActivity::class.java, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // single: the widget's screen shows exactly one size bar.
        val size = views(look.window.decorView).filterIsInstance<SeekBar>().single()
        shadowOf(size).onSeekBarChangeListener.run { onProgressChanged(size, 5, true); onStopTrackingTouch(size) }
        // Entry 0 of a widget's list is "same as the app".
        views(look.window.decorView).filterIsInstance<Spinner>().first().setSelection(1 + Presentation.languages.indexOf("en"))
        idle()
        // Progress 5 gives widget 41 a scale of 140 percent, while the app-wide value stays at
        // 100.
        assertEquals(140, DisplayScale.widgetPercent(app, id))
        assertEquals(100, DisplayScale.widgetPercent(app))
        // Widget 41 uses en while the app keeps fa.
        assertEquals("en" to "fa", L.code(app, id) to L.code(app))
    }

    /**
     * Native graphics mode is used because this test imports a real font file.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun fontImportKeepsAFontAndRefusesAnOversizedFile() {
        val look = start(AppearanceActivity::class.java)
        // A file over 8 MB is refused before any font check.
        val large = File.createTempFile("large", ".ttf").apply { writeBytes(ByteArray(9 shl 20)); deleteOnExit() }
        // Each pair is a source file and the font key expected afterwards; the oversized file must
        // leave no font set and no mitra file.
        for ((source, saved) in listOf(large to null, File("src/main/assets/fonts/Vazirmatn-Regular.ttf") to "mitra")) {
            find(look) { it is TextView && it.text == "وارد کردن یا جایگزینی فایل فونت" }.performClick()
            // The import list is offset by two from FontBook.keys.
            shadowOf(dialog()).clickOnItem(FontBook.keys.indexOf("mitra") - 2)
            val picked = shadowOf(look).nextStartedActivityForResult
            val uri = Uri.parse("content://documents/${source.name}")
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { source.inputStream() }
            // The file is served behind a content uri and returned as the picker's result.
            shadowOf(look).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(uri))
            idle()
            assertEquals(saved, prefs.getString("font", null))
            assertEquals(saved != null, FontBook.exists(app, "mitra"))
        }
    }

    private fun await(a: BackupActivity, done: (String) -> Boolean): String {
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the looper each time so
        // background results reach the status view. It returns the first text that done accepts.
        repeat(500) { idle(); (tagged(a, "backup-status") as TextView).text.toString().let { if (done(it)) return it }; Thread.sleep(10) }
        // The failure message shows the last status seen.
        error("no result: " + (tagged(a, "backup-status") as TextView).text)
    }
    private fun pick(a: BackupActivity, button: View, file: File, action: String) {
        button.performClick()
        val picked = shadowOf(a).nextStartedActivityForResult
        // The button must launch the expected document action, create for export and open for
        // import.
        assertEquals(action, picked.intent.action)
        // The document the user picks, as the system's picker hands it over.
        val uri = Uri.parse("content://documents/backup.json")
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        // Both streams are registered, so the same uri can be written by an export and read by an
        // import.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(a).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun backupRestoresIntoAFreshInstallAndRefusesAChangedByte() {
        prefs.edit().putString("app.theme", "ocean").putInt("home.count", 9).commit()
        Store(app).savePresets(listOf(Preset("study", "مطالعه", 45)))
        // The reminder is due 86,400,000 ms, one day, from now.
        Reminders(app).save(Reminder("r1", "قسط", System.currentTimeMillis() + 86_400_000, "none", "Asia/Tehran"))
        Leitner.save(app, listOf(StudyBox(name = "واژه‌ها", cards = listOf(StudyCard(front = "کتاب", back = "book")))))
        described(settings(), "پشتیبان‌گیری").performClick()
        var backup = next() as BackupActivity
        val file = File.createTempFile("asa", ".json").apply { deleteOnExit() }
        pick(backup, tagged(backup, "backup-export"), file, Intent.ACTION_CREATE_DOCUMENT)
        await(backup) { "ذخیره شد" in it }
        // A fresh install: no settings, no files.
        prefs.edit().clear().commit()
        // Device-protected files are deleted too, so only the exported file holds the seeded data.
        app.createDeviceProtectedStorageContext().filesDir.deleteRecursively()
        backup = start(BackupActivity::class.java)
        pick(backup, tagged(backup, "backup-import"), file, Intent.ACTION_OPEN_DOCUMENT)
        // An import first checks the file and reports it valid; the restore runs only after the
        // dialog is confirmed.
        await(backup) { "معتبر" in it }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue((tagged(backup, "backup-status") as TextView).text.startsWith("اطلاعات بازیابی شد"))
        assertEquals("ocean", prefs.getString("app.theme", null))
        assertEquals(9, prefs.getInt("home.count", 0))
        assertEquals(listOf("study"), Store(app).presets().map { it.id })
        assertEquals("قسط", Reminders(app).items().single().title)
        assertEquals("book", Leitner.read(app).single().cards.single().back)
        // The copy kept before the restore holds the fresh install's data.
        val before = File.createTempFile("before", ".json").apply { deleteOnExit() }
        pick(backup, find(backup) { it is TextView && it.text == "دریافت نسخهٔ پیش از بازیابی" }, before, Intent.ACTION_CREATE_DOCUMENT)
        await(backup) { "ذخیره شد" in it }
        // The copy kept before the restore was taken from the cleared install, so it has no theme.
        assertEquals(null, Backup.parse(before.readBytes()).values["app.theme"])
        val bytes = file.readBytes()
        val at = String(bytes).indexOf("ocean")
        // Changes 'o' to 'O' at the first occurrence of ocean; the text is still readable, but the
        // restore must refuse it.
        bytes[at] = 'O'.code.toByte(); file.writeBytes(bytes)
        pick(backup, tagged(backup, "backup-import"), file, Intent.ACTION_OPEN_DOCUMENT)
        // Waits for a status that mentions the file but is not the checking message.
        assertEquals("فایل ناقص یا تغییرکرده است؛ بازیابی انجام نشد.", await(backup) { "فایل" in it && "بررسی" !in it })
    }

    @Test
    fun backupRefusesAForeignFileAndARestoreDuringSilent() {
        // One input is JSON of the wrong shape and the other is not JSON; both must give the same
        // refusal.
        for (foreign in listOf("{\"app\":1}", "%PDF-1.4"))
            assertEquals("این فایل پشتیبان آسا یا نسخهٔ پشتیبانی‌شده نیست.", runCatching { Backup.parse(foreign.toByteArray()) }.exceptionOrNull()?.message)
        // The backup is prepared before the session exists, so only the running session can cause
        // the refusal.
        val prepared = Backup.parse(Backup.export(app))
        Store(app).save(Session("t", "study", "مطالعه", false, 60_000, System.currentTimeMillis() + 60_000, 60_000, 0))
        assertEquals("ابتدا تایمر سایلنت و پخش اذان را متوقف کنید.", runCatching { Backup.restore(app, prepared) }.exceptionOrNull()?.message)
    }

    @Test
    fun privacyAndStatusReport() {
        val main = settings()
        described(main, "حریم خصوصی").performClick()
        idle()
        // The privacy dialog names the weather data source.
        assertTrue("MET Norway" in texts(dialog().window!!.decorView))
        described(main, "گزارش وضعیت").performClick()
        idle()
        val report = dialog()
        assertTrue("DND permission" in texts(report.window!!.decorView))
        // The positive button copies the report, and the clipboard must hold the same line.
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val clip = main.getSystemService(android.content.ClipboardManager::class.java).primaryClip!!
        assertTrue("DND permission" in clip.getItemAt(0).text)
    }
}
