/*
 * Layout filler that is invoked with a container and appends four views in order: a muted guide
 * text chosen by the activity's current reference, the costs input, the note input, and a closing
 * muted hint, so the two inputs sit between the texts.
 */
package ir.mivavia.silent

import android.widget.EditText
import android.widget.LinearLayout

internal class ItemFormBuilder(
    private val activity: FinanceActivity,
    private val costs: EditText,
    private val note: EditText,
) : (LinearLayout) -> Unit {
    override fun invoke(b: LinearLayout) {
        with(Ui) {
            b.add(
                activity.text(
                    FinanceRules.zakatGuide(activity.reference),
                    13f,
                    muted,
                ),
                bottom = 0,
            )
            b.add(costs)
            b.add(note)
            b.add(
                activity.text(
                    "فقط هزینهٔ قابل کسرِ همین محصول را بنویسید. مالیات از خود محصول، فروش پیش از برداشت و شرایط خاص را با دفتر حساب کنید.",
                    13f,
                    muted,
                )
            )
        }
    }
}
