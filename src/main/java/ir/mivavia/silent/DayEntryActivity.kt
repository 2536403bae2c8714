/*
 * Edits one day entry (a note, birthday, occasion, nazr or shopping list) on a form built in code,
 * then stores it through DayEntries. onCreate picks the entry from a saved draft, a stored record
 * or new defaults. render then rebuilds the whole view tree from `entry` and reassigns every
 * lateinit widget field. draft reads those widgets back into a DayEntry copy, which is used both
 * for saved state and for save. Because render replaces the widgets, any change that re-renders
 * must capture draft() first, as the category tabs do.
 */
package ir.mivavia.silent

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.UUID
import org.json.JSONObject

/**
 * entry is the form's current model; it is replaced when the category tab changes and is otherwise
 * only read back through draft.
 */
class DayEntryActivity : LocalActivity() {
    /**
     * Each entry in rows holds one shopping item's id, text field and checkbox, in display order.
     * repeats is indexed by the repeat spinner position, so its order must match the spinner
     * labels in render.
     */
    lateinit var entry: DayEntry; private lateinit var title:EditText; private lateinit var detail:EditText; private lateinit var dates:CompactDate; private lateinit var times:CompactTime; private lateinit var repeat:Spinner; private lateinit var alarm:CompoundButton; private lateinit var amount:EditText; private lateinit var currency:Spinner; private lateinit var lock:CompoundButton; private lateinit var error:TextView; private val rows=mutableListOf<Triple<String,EditText,CheckBox>>(); private val repeats=listOf("none","monthly","yearly")
    /**
     * A draft from saved state wins over the stored record, so edits survive recreation. If the
     * intent names an entry that no longer exists on a fresh start, the activity toasts and
     * finishes. A requested category is accepted only if it is known and is not khums or zakat;
     * otherwise it becomes note. New entries default to the given day, or to one hour from now in
     * the calendar zone: 14:20 gives 15:20, and 23:30 rolls to the next day. Birthdays default to
     * yearly repeat.
     */
    override fun onCreate(s:Bundle?) { super.onCreate(s); val id=intent.getStringExtra("entry"); val existing=id?.let{DayEntries.read(this,it)}; if(intent.hasExtra("entry")&&existing==null&&s==null){L.toast(this,"این یادداشت حذف شده است");finish();return}; val z=CalendarData(this).zone(); val now=ZonedDateTime.now(z).plusHours(1); val requested=intent.getStringExtra("category"); val category=requested?.takeIf{it in DayEntries.categories&&it !in listOf("khums","zakat")}?:"note"; val draft=s?.getString("draft")?.let{DayEntries.decode(JSONObject(it))}; entry=draft?:existing?:DayEntry(UUID.randomUUID().toString(),category,"","",intent.getLongExtra("day",now.toLocalDate().toEpochDay()),now.hour,now.minute,if(category=="birthday")"yearly" else "none",false,z.id); render() }
    /**
     * Multi-line fields are capped at 6000 characters and single-line ones at 200. Notes get at
     * least 7 lines, other categories 3.
     */
    private fun input(hint:String,value:String,multi:Boolean=false)=EditText(this).apply{this.hint=L.tr(context,hint);contentDescription=this.hint;setText(value);Ui.input(this);setSingleLine(!multi);if(multi){minLines=if(entry.category=="note")7 else 3;gravity=Gravity.TOP or Gravity.START};filters=arrayOf(InputFilter.LengthFilter(if(multi)6000 else 200));tag="user-content" }
    /**
     * Every widget must already be assigned by render. amount is kept only for nazr and emptied
     * otherwise. The currency comes from the spinner position, where 0 gives the first label.
     * Blank items are not filtered here.
     */
    private fun draft()=entry.copy(title=title.text.toString().trim(),body=detail.text.toString(),day=dates.date().toEpochDay(),hour=times.hour(),minute=times.minute(),repeat=repeats[repeat.selectedItemPosition],alarm=alarm.isChecked,lock=lock.isChecked,items=rows.map{PurchaseItem(it.first,it.second.text.toString().trim(),it.third.isChecked)},amount=if(entry.category=="nazr")amount.text.toString() else "",currency=if(currency.selectedItemPosition==0)"تومان" else "ریال")
    /**
     * The isInitialized check skips the draft when onCreate finished before render ran.
     */
    override fun onSaveInstanceState(out: Bundle) { if(::title.isInitialized) out.putString("draft",DayEntries.json(draft()).toString()); super.onSaveInstanceState(out) }
    /**
     * Each call builds a fresh tree and hands it to the shell, so widgets from an earlier render
     * are discarded. The note header depends on whether a stored record with this id exists.
     */
    private fun render() { val root=Ui.column(this); val form=Ui.column(this,16); root.addView(ScrollView(this).apply{addView(form)}); Ui.shell(this,root);Ui.add(form,DesignV5.header(this,if(entry.category=="shopping")"فهرست خرید" else if(entry.category=="note")if(DayEntries.read(this,entry.id)==null)"یادداشت جدید" else "ویرایش یادداشت" else "رویداد"),gap=0)
    // Switching tabs copies the current draft into the new category and clears rows, which render
    // rebuilds. A category not in the list selects tab 0.
    if(entry.category!="shopping"){val kinds=listOf("note","birthday","occasion","nazr"); Ui.add(form,DesignV5.tabs(this,kinds.map{DayEntries.label(it)},kinds.indexOf(entry.category).coerceAtLeast(0)){entry=draft().copy(category=kinds[it]);rows.clear();render()})}
    // The amount and currency widgets are always created so draft can read them, but they are only
    // added to the layout for nazr.
    title=input(if(entry.category=="birthday")"نام یا عنوان تولد" else if(entry.category=="shopping")"عنوان فهرست خرید" else "عنوان",entry.title).apply{tag="entry-title"}; Ui.add(form,title); detail=input("توضیحات",entry.body,true).apply{tag="entry-body"}; if(entry.category!="shopping")Ui.add(form,detail); amount=input("مبلغ اختیاری",entry.amount).apply{inputType=InputType.TYPE_CLASS_NUMBER}; currency=Ui.selector(this,listOf("تومان","ریال")).apply{setSelection(if(entry.currency=="ریال")1 else 0)}; if(entry.category=="nazr"){Ui.add(form,amount);Ui.add(form,currency)}
    // Shopping lists show at least four rows, padded with blank items; for example, two saved
    // items get two blanks. The add button stops at 100 rows.
    if(entry.category=="shopping"){val itemList=Ui.column(this);Ui.add(form,itemList);rows.clear();(entry.items+List((4-entry.items.size).coerceAtLeast(0)){PurchaseItem(text="")}).forEach{renderAdd(itemList,it)};Ui.add(form,Ui.button(this,"＋ افزودن کالا",Ui.mint){if(rows.size<100)renderAdd(itemList,PurchaseItem(text=""))else L.toast(this,"حداکثر ۱۰۰ قلم خرید")})}
    // The widget button saves and then opens the widget screen instead of finishing.
    Ui.add(form,Ui.text(this,if(entry.category=="shopping")"تاریخ خرید" else "تاریخ",16f,Ui.ink,true));dates=CompactDate(this,LocalDate.ofEpochDay(entry.day));Ui.add(form,dates.view,56);if(entry.category=="shopping")Ui.add(form,Ui.button(this,"ساخت ویجت خرید",Ui.sky){save(widget=true)}.apply{tag="shopping-widget"})
    // An unknown repeat value gives indexOf -1, which is coerced to 0. The time and lock block is
    // visible only while the alarm toggle is on.
    repeat=Ui.selector(this,listOf("یک‌بار","هر ماه شمسی","هر سال شمسی")).apply{setSelection(repeats.indexOf(entry.repeat).coerceAtLeast(0))};Ui.add(form,repeat);alarm=Ui.toggle(this,if(entry.category=="shopping")"یادآوری زمان خرید" else "هشدار در زمان انتخاب‌شده",entry.alarm).apply{tag="entry-alarm"};Ui.add(form,alarm);val block=Ui.column(this);times=CompactTime(this,entry.hour,entry.minute);Ui.add(block,times.view);lock=Ui.toggle(this,"نمایش متن روی صفحهٔ قفل",entry.lock);Ui.add(block,lock);Ui.add(form,block);block.visibility=if(alarm.isChecked)View.VISIBLE else View.GONE;alarm.setOnCheckedChangeListener{_,checked->block.visibility=if(checked)View.VISIBLE else View.GONE};Ui.add(form,Ui.text(this,"این مورد در تاریخ انتخاب‌شده ذخیره می‌شود. برای نمایش در کارت معکوس، دستهٔ آن را در تنظیمات کارت انتخاب کنید.",13f,Ui.muted));error=Ui.text(this,"",13f,0xFFBD365B.toInt()).apply{tag="entry-error"};Ui.add(form,error);Ui.add(form,Ui.button(this,if(entry.category=="shopping")"ذخیرهٔ فهرست" else "ذخیره"){save()}.apply{tag=if(entry.category=="shopping")"shopping-save" else "entry-save"})
    // Confirming checks only the rows that have text, then saves.
    if(entry.category=="shopping")Ui.add(form,Ui.button(this,"تأیید خرید",Ui.sky){GlassDialog(this).setMessage("همهٔ کالاهای این فهرست خریداری شده‌اند؟").setPositiveButton("تأیید خرید"){_,_->rows.filter{it.second.text.isNotBlank()}.forEach{it.third.isChecked=true};save()}.setNegativeButton("انصراف",null).show()}.apply{tag="shopping-confirm"})
    // Delete is offered only for entries that are already stored.
    if(DayEntries.read(this,entry.id)!=null)Ui.add(form,Ui.button(this,"حذف",Ui.rose){GlassDialog(this).setMessage("این مورد و هشدار آن حذف شود؟").setPositiveButton("حذف"){_,_->DayEntries.remove(this,entry.id);finish()}.setNegativeButton("انصراف",null).show()}) }
    /**
     * The remove button drops the row from both rows and the layout, so draft no longer includes
     * it.
     */
    private fun renderAdd(list:LinearLayout,item:PurchaseItem){val row=LinearLayout(this).apply{orientation=LinearLayout.HORIZONTAL;gravity=Gravity.CENTER_VERTICAL;layoutDirection=L.direction(context)};val check=CheckBox(this).apply{isChecked=item.checked;contentDescription=L.tr(context,"خرید انجام شد")};val text=input("نام کالا",item.text);val cell=Triple(item.id,text,check);rows.add(cell);row.addView(check,LinearLayout.LayoutParams(Ui.dp(this,44),Ui.dp(this,48)));row.addView(text,LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f));row.addView(Ui.button(this,"×",Ui.rose){rows.remove(cell);list.removeView(row)}.apply{contentDescription=L.tr(context,"حذف کالا")},LinearLayout.LayoutParams(Ui.dp(this,44),Ui.dp(this,48)));Ui.add(list,row,gap=5)}
    /**
     * Blank items are dropped before storing. If the alarm is on and notifications returns false
     * for this lock setting, the reminder settings screen opens before finishing. Any exception
     * shows its message, or a fallback text, in the error view, and the activity stays open.
     */
    private fun save(widget:Boolean=false){try{val done=draft().let{it.copy(items=it.items.filter{row->row.text.isNotBlank()})};DayEntries.save(this,done);L.toast(this,"ذخیره شد");if(widget)startActivity(Intent(this,CustomWidgetActivity::class.java).putExtra("module","note:${done.id}")) else {if(done.alarm&&!Reminders(this).notifications(done.lock))startActivity(Intent(this,ReminderSettingsActivity::class.java));finish()}}catch(e:Throwable){error.text=e.message?:L.tr(this,"ذخیره انجام نشد")}}
}
