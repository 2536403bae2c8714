package ir.mivavia.silent

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import ir.mivavia.silent.PersonalKit.click
import ir.mivavia.silent.PersonalKit.dialog
import ir.mivavia.silent.PersonalKit.idle
import ir.mivavia.silent.PersonalKit.tagged
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DuesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun calculator(card: String): FinanceActivity {
        val dues = Robolectric.buildActivity(DuesActivity::class.java).setup().get()
        tagged<View>(dues, card).performClick()
        val f = Robolectric.buildActivity(FinanceActivity::class.java, shadowOf(dues).nextStartedActivity).setup().get()
        tagged<Spinner>(f, "finance-reference").setSelection(Finance.referenceIds().indexOf(1)); idle()
        return f
    }

    private fun add(f: FinanceActivity, type: String, fill: (View) -> Unit) {
        tagged<View>(f, "finance-add").performClick(); idle()
        val root = dialog().window!!.decorView
        tagged<Spinner>(root, "finance-item-type").setSelection(Finance.types(f.kind, 1).keys.indexOf(type)); idle()
        fill(root)
        tagged<Switch>(root, "finance-item-confirm").isChecked = true
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
    }

    private fun EditText.type(s: String) = setText(s)

    @Test
    fun khumsAndZakatComeOutOfTheCalculator() {
        val khums = calculator("khums-calculator")
        add(khums, "cash") { tagged<EditText>(it, "finance-item-value").type("۱۲۰۰") }
        add(khums, "deduct") { tagged<EditText>(it, "finance-item-value").type("200"); tagged<EditText>(it, "finance-item-note").type("وام") }
        tagged<View>(khums, "finance-save").performClick(); idle()
        val record = Finance.records(app).single()
        assertEquals("200", record.getString("total"))
        click(dialog().window!!.decorView, "یادآوری پرداخت")
        val dues = Robolectric.buildActivity(DuesActivity::class.java, shadowOf(khums).nextStartedActivity).setup().get(); idle()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val id = "finance-" + record.getString("id")
        val saved = Reminders(app).items().single()
        assertEquals(id to "200", saved.id to Dues.read(app, id)!!.amount)
        // The wall clock can't be moved under Robolectric, so the saved reminder is brought to now.
        Reminders(app).save(saved.copy(due = System.currentTimeMillis()))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        ReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        assertEquals("due", Reminders(app).items().single().status)
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id, 300)!!
        dues.recreate()
        click(dues.window.decorView, "پیش از پرداخت")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("done", Reminders(app).items().single().status)
        assertEquals("200", Dues.history(app).getJSONObject(0).getString("amount"))

        val zakat = calculator("zakat-calculator")
        add(zakat, "gold") { tagged<EditText>(it, "finance-item-value").type("20"); tagged<EditText>(it, "finance-item-price").type("1000") }
        add(zakat, "wheat") { tagged<EditText>(it, "finance-item-value").type("1000"); tagged<EditText>(it, "finance-item-price").type("10")
            tagged<Spinner>(it, "finance-item-irrigation").setSelection(2) }
        add(zakat, "sheep") { tagged<EditText>(it, "finance-item-value").type("40"); click(it, "محاسبهٔ تعداد دامِ زکات")
            PersonalKit.views(it).filterIsInstance<EditText>().single { e -> e.hint == "قیمت هر واحد به تومان" }.type("5000000") }
        tagged<View>(zakat, "finance-save").performClick(); idle()
        assertEquals("5000950", Finance.records(app).last().getString("total"))
    }
}
