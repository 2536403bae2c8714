/*
 * Drives the dues and finance screens as a user would and checks what they store. calculator opens
 * DuesActivity, taps a calculator card, builds FinanceActivity from the intent that tap started
 * and picks reference 1; add fills in and confirms one item dialog. The first test saves a khums
 * record, turns it into a payment reminder whose alarm is fired by hand and pays it, then sums
 * three zakat items; the second follows a reference change and an incomplete item; the last calls
 * Finance.calculate directly to compare references.
 */
package ir.mivavia.silent

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import ir.mivavia.silent.PersonalKit.click
import ir.mivavia.silent.PersonalKit.dialog
import ir.mivavia.silent.PersonalKit.dialogView
import ir.mivavia.silent.PersonalKit.idle
import ir.mivavia.silent.PersonalKit.ok
import ir.mivavia.silent.PersonalKit.tagged
import ir.mivavia.silent.PersonalKit.tap
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONArray
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
class DuesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun calculator(card: String): FinanceActivity {
        val dues = Robolectric.buildActivity(DuesActivity::class.java).setup().get()
        tap(dues, card)
        // The finance screen is built from the exact intent DuesActivity started, so the card's
        // extras reach it.
        val f = Robolectric.buildActivity(FinanceActivity::class.java, shadowOf(dues).nextStartedActivity).setup().get()
        // Spinner positions follow the order of Finance.referenceIds, so the reference id is
        // turned into its index.
        tagged<Spinner>(f, "finance-reference").setSelection(Finance.referenceIds().indexOf(1)); idle()
        return f
    }

    private fun add(f: FinanceActivity, type: String, vararg fields: Pair<String, String>, more: (View) -> Unit = {}) {
        tap(f, "finance-add"); idle()
        val root = dialogView()
        // Item types are chosen by their key's index in Finance.types for reference 1, which the
        // test relies on matching the spinner's order.
        tagged<Spinner>(root, "finance-item-type").setSelection(Finance.types(f.kind, 1).keys.indexOf(type)); idle()
        fields.forEach { (tag, value) -> tagged<EditText>(root, "finance-item-$tag").setText(value) }
        more(root)
        tagged<Switch>(root, "finance-item-confirm").isChecked = true
        ok()
    }

    @Test
    fun khumsAndZakatAreCalculatedAndAPaymentReminderIsPaid() {
        val khums = calculator("khums-calculator")
        add(khums, "cash", "value" to "۱۲۰۰")
        add(khums, "deduct", "value" to "200", "note" to "وام")
        tagged<Spinner>(khums, "finance-currency").setSelection(1); idle()
        tap(khums, "finance-save"); idle()
        val record = Finance.records(app).single()
        // A fifth of 1200 less the 200 deduction is 200; the record holds 2000 under the currency
        // chosen at index 1, ten times that figure.
        assertEquals("2000" to "ریال", record.getString("total") to record.getString("currency"))
        click(dialogView(), "یادآوری پرداخت")
        val dues = Robolectric.buildActivity(DuesActivity::class.java, shadowOf(khums).nextStartedActivity).setup().get(); idle()
        ok()
        val id = "finance-" + record.getString("id")
        val saved = Reminders(app).items().single()
        // The reminder id is the record id with a finance- prefix, and Dues keeps the amount 2000
        // under that id.
        assertEquals(id to "2000", saved.id to Dues.read(app, id)!!.amount)
        // The wall clock can't be moved under Robolectric, so the saved reminder is brought to now.
        Reminders(app).save(saved.copy(due = System.currentTimeMillis()))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        alarm.operation!!.send(); idle()
        assertEquals("due", Reminders(app).items().single().status)
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id, 300)!!
        dues.recreate()
        click(dues.window.decorView, "پیش از پرداخت")
        ok()
        assertEquals("done", Reminders(app).items().single().status)
        // Paying writes a history entry whose first amount is the reminder's 2000.
        assertEquals("2000", Dues.history(app).getJSONObject(0).getString("amount"))

        val zakat = calculator("zakat-calculator")
        add(zakat, "gold", "value" to "20", "price" to "1000")
        add(zakat, "wheat", "value" to "1000", "price" to "10") { tagged<Spinner>(it, "finance-item-irrigation").setSelection(2) }
        // The sheep count goes through the dialog's animal calculator, and the price of one head,
        // 5000000, is typed into the field found by its hint.
        add(zakat, "sheep", "value" to "40") {
            click(it, "محاسبهٔ تعداد دامِ زکات")
            PersonalKit.views(it).filterIsInstance<EditText>().single { e -> e.hint.startsWith("قیمت یک") }.setText("5000000")
        }
        tap(zakat, "finance-save"); idle()
        assertEquals("5000950", Finance.records(app).last().getString("total"))
    }

    @Test
    fun anotherReferenceKeepsAutomaticItemsAndTheDialogRefusesAnIncompleteOne() {
        val khums = calculator("khums-calculator")
        add(khums, "cash", "value" to "1000")
        add(khums, "capital", "value" to "500", "note" to "ابزار کار")
        tagged<Spinner>(khums, "finance-reference").setSelection(Finance.referenceIds().indexOf(2)); idle()
        // After the switch to reference 2, the total line asks for an item to be edited and
        // confirmed for the new reference instead of showing a sum.
        assertEquals("این مورد را برای مرجع جدید ویرایش و تأیید کنید.", tagged<TextView>(khums, "finance-total").text.toString())
        // Only the item at index 1, the capital entry, is reopened; the cash item needs no new
        // confirmation.
        tap(khums, "finance-edit-1"); idle()
        tagged<Switch>(dialogView(), "finance-item-confirm").isChecked = true
        ok()
        tap(khums, "finance-save"); idle()
        // 300 is a fifth of the two items' 1000 and 500.
        assertEquals("300", Finance.records(app).single().getString("total"))

        val zakat = calculator("zakat-calculator")
        add(zakat, "wheat", "value" to "1000", "price" to "10")
        // A wheat item without an irrigation method is refused: the dialog shows an error and
        // stays open.
        assertEquals("روش آبیاری را انتخاب کنید.", tagged<TextView>(dialogView(), "finance-item-error").text.toString())
        assertTrue(dialog().isShowing)
    }

    /**
     * Builds one item as JSON, confirmed for the given reference, with the extra fields added to
     * the map.
     */
    private fun item(type: String, reference: Int, vararg fields: Pair<String, Any>) =
        JSONObject(mapOf("type" to type, "label" to type, "confirmed" to true, "confirmedReference" to reference) + fields)
    private fun total(kind: String, reference: Int, vararg items: JSONObject) = Finance.calculate(kind, reference, JSONArray(items.toList()))

    @Test
    fun rulesFollowTheChosenReference() {
        // Reference 5 takes costs off before the threshold; reference 1 never takes them off.
        val crop = arrayOf("value" to "1000", "price" to "10", "rate" to "0.1", "costs" to "2000", "note" to "کود")
        assertEquals("0", total("زکات", 5, item("wheat", 5, *crop)).getString("total"))
        // Under reference 1 a tenth of the 1000 units at price 10 is 1000, with the costs left in.
        assertEquals("1000", total("زکات", 1, item("wheat", 1, *crop)).getString("total"))
        // An item confirmed for reference 1 can't be summed under reference 5.
        assertThrows(IllegalArgumentException::class.java) { total("زکات", 5, item("wheat", 1, *crop)) }
        // Reference 2 reports the gift as exempt with nothing due; reference 5 takes a fifth of
        // it, 200, and lists the 1000 under cautionAssets.
        assertEquals("0" to "1000", total("خمس", 2, item("gift", 2, "value" to "1000")).let { it.getString("total") to it.getString("exempt") })
        assertEquals("200" to "1000", total("خمس", 5, item("gift", 5, "value" to "1000")).let { it.getString("total") to it.getString("cautionAssets") })
        assertThrows(IllegalArgumentException::class.java) { total("خمس", 3, item("cash", 3, "value" to "1000")) }
        // A manual rate keeps its fraction: 3% of 150 is 4.5, not 4.
        assertEquals("4.5", total("زکات", 5, item("manual", 5, "value" to "150", "rate" to "3", "threshold" to "100", "note" to "دفتر")).getString("exact"))
    }
}
