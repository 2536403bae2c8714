/*
 * Shows an offline help screen: either a searchable index of HelpGuide topics or one topic's page,
 * chosen by the nullable topic field. Each navigation step sets topic and calls render, which
 * rebuilds the whole view tree. Topic and query survive recreation.
 */
package ir.mivavia.silent

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ScrollView

class HelpActivity : LocalActivity() {
    private var topic: String? = null
    private var query = ""

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A restored state wins over the launch intent, so someone who went back to the index
        // stays there after recreation even if the intent named a topic.
        topic = if (state != null) state.getString("topic") else intent.getStringExtra("topic")
        query = state?.getString("query").orEmpty()
        render()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putString("topic", topic)
        out.putString("query", query)
        super.onSaveInstanceState(out)
    }

    @Deprecated("Legacy back compatibility")
    override fun onBackPressed() {
        // Back inside a topic returns to the index instead of closing the activity.
        if (topic != null) {
            topic = null
            render()
        } else {
            super.onBackPressed()
        }
    }

    private fun render() {
        // Records the current view in the activity's own intent on every render, using help-index
        // when no topic is chosen.
        intent.putExtra("tool", topic ?: "help-index")
        val root = Ui.column(this)
        val body = Ui.column(this, 16)
        val scroll = ScrollView(this)
        scroll.addView(body)
        root.addView(scroll)
        Ui.shell(this, root)

        Ui.add(
            body,
            Ui.button(this, if (topic == null) "بازگشت" else "همهٔ آموزش‌ها", Ui.sky) {
                if (topic == null) finish() else {
                    topic = null
                    render()
                }
            },
            bottom = 0
        )
        // A key missing from HelpGuide.topics also gives null, so the index is drawn even though
        // the top button keeps its topic-view action.
        val selected = HelpGuide.topics.firstOrNull { it.key == topic }
        if (selected == null) {
            Ui.add(body, Ui.text(this, "راهنمای تصویری آسا", 25f, Ui.ink, true))
            Ui.add(
                body,
                Ui.text(this, "با مثال‌های تصویری و تمرین، قدم‌به‌قدم یاد بگیرید. راهنما بدون اینترنت در دسترس است.", 13f, Ui.muted)
            )
            Ui.add(
                body,
                Ui.button(this, "راه‌اندازی قدم‌به‌قدم", Ui.mint) {
                    startActivity(Intent(this, WelcomeActivity::class.java).putExtra("replay", true))
                }.apply { tag = "help-wizard" }
            )
            val search = EditText(this)
            Ui.input(search)
            search.hint = L.tr(search.context, "جست‌وجو؛ مثلاً تایمر یا خرید")
            search.setSingleLine()
            // The saved query is set before the watcher is attached, so restoring it triggers no
            // extra rebuild; the renderResults call below draws the list once.
            search.setText(query)
            search.tag = "help-search"
            Ui.add(body, search)
            val list = Ui.column(this)
            list.tag = "help-topics"
            Ui.add(body, list)
            fun renderResults() {
                // The list is cleared and rebuilt on every text change; an empty result shows a
                // notice instead.
                list.removeAllViews()
                val results = HelpGuide.search(query)
                if (results.isEmpty()) {
                    Ui.add(list, Ui.notice(this, "آموزشی پیدا نشد؛ واژهٔ کوتاه‌تری بنویسید."))
                }
                results.forEach { entry ->
                    Ui.add(
                        list,
                        Ui.menu(this, entry.title, entry.example, entry.icon) {
                            topic = entry.key
                            render()
                        }.apply { tag = "help-topic-${entry.key}" }
                    )
                }
            }
            search.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) = Unit
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Keeping query current lets onSaveInstanceState restore the same search.
                    query = s.toString()
                    renderResults()
                }
            })
            renderResults()
            // The index view ends here; the code below builds a topic page.
            return
        }

        Ui.add(body, Ui.text(this, selected.title, 24f, Ui.ink, true))
        Ui.add(body, GuideIllustrations.view(this, selected))
        Ui.add(
            body,
            Ui.notice(this, "مثال: ${selected.example}", Ui.mint)
        )
        selected.steps.forEachIndexed { index, step ->
            val card = Ui.card(this, Ui.sky)
            // Steps are numbered from one, so the first card shows 1 formatted by L.num.
            Ui.add(card, Ui.text(this, L.num(this, index + 1), 19f, Ui.accent, true), bottom = 0)
            Ui.add(card, Ui.text(this, step, 15f))
            Ui.add(body, card)
        }
        Ui.add(
            body,
            Ui.button(this, "رفتن به این بخش") { HelpGuide.open(this, selected.key) }.apply { tag = "help-open-feature" }
        )
        val index = HelpGuide.topics.indexOf(selected)
        // The next-topic button is added only when the selected topic is not the last entry.
        if (index < HelpGuide.topics.lastIndex) {
            Ui.add(
                body,
                Ui.button(this, "آموزش بعدی: ${HelpGuide.topics[index + 1].title}", Ui.sky) {
                    topic = HelpGuide.topics[index + 1].key
                    render()
                }
            )
        }
    }
}
