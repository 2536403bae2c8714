/*
 * Builds and shows a dialog of fixed privacy and permission notes, rebuilding every view on each
 * call. Each note has three translations that are passed together to L.choose, and the result
 * becomes the text of one notice. The notices are added in list order to a single container, which
 * is wrapped in a ScrollView and set as the body of a GlassDialog with a fixed title and one
 * button.
 */
package ir.mivavia.silent

import android.content.Context
import android.widget.ScrollView

/**
 * A stateless object: nothing is kept between calls, so each call to show starts from scratch.
 */
object Privacy {
    /**
     * The same context is used to create every view, to pick each note's text and to build the
     * dialog. Because nothing is cached, calling this twice produces two separate dialogs.
     */
    fun show(c: Context) {
        // This is the one container that receives all the notices. It must exist before the loop
        // below fills it and before the ScrollView wraps it.
        val content = Ui.column(c, 18)
        // There are eight notes, and each Triple holds the Persian text first, the English second
        // and the Arabic third. The position matters because first, second and third are passed to
        // L.choose in that order, so swapping two entries would swap the languages shown. A new
        // note needs all three texts in the same order, and its place in this list sets where it
        // appears in the dialog.
        val rows = listOf(
            Triple(
                "خبر با فاصلهٔ انتخابی، حداقل ۱۵ دقیقه، در پس‌زمینه به‌روز می‌شود؛ در تنظیمات خبر می‌توانید آن را خاموش کنید. در حالت باتری ضعیف یا بدون اینترنت، به‌روزرسانی به تأخیر می‌افتد.",
                "News can refresh in the background at your chosen interval, at least 15 minutes. Disable this in news settings. Low battery and network availability may delay updates.",
                "يمكن تحديث الأخبار في الخلفية كل ١٥ دقيقة أو أكثر حسب اختيارك. يمكنك إيقافه في إعدادات الأخبار. قد تؤخر البطارية المنخفضة أو انقطاع الإنترنت التحديث."
            ),
            Triple(
                "تقویم، اذان، قبله و یادداشت‌ها آفلاین هستند. خبر و آب‌وهوا فقط با فعال‌سازی شما از اینترنت دریافت می‌شوند؛ منابع خبری نشانی اینترنت گوشی و MET Norway مختصات مکان انتخابی را دریافت می‌کنند. حساب کاربری، تبلیغات و تحلیل رفتار نداریم.",
                "Calendar, adhan, qibla and notes work offline. News and weather use the Internet only after you enable them. News providers receive your IP address; MET Norway also receives the selected coordinates. No account, advertising or analytics.",
                "يعمل التقويم والأذان والقبلة والملاحظات دون إنترنت. بعد تفعيل الأخبار والطقس، تتلقى المصادر عنوان الإنترنت وتتلقى MET Norway إحداثيات المكان المختار. لا حسابات أو إعلانات أو تحليلات."
            ),
            Triple(
                "تنظیمات، زمان‌ها، یادآورها و مکان انتخاب‌شده در فضای خصوصی برنامه روی گوشی نگه‌داری می‌شوند. برای ادامهٔ تایمر و یادآور پس از روشن‌شدن گوشی، این داده‌ها پیش از اولین بازکردن قفل نیز در اختیار برنامه هستند. نسخهٔ پشتیبان ابری برنامه فعال نیست.",
                "Settings, timers, reminders and your selected location stay in private app storage on this device. To restore alarms after reboot, the app can access these data before the first unlock. App cloud backup is disabled.",
                "تُحفظ الإعدادات والمؤقتات والتذكيرات والموقع المختار في مساحة التطبيق الخاصة على الجهاز. لاستعادة التنبيهات بعد إعادة التشغيل، تتاح هذه البيانات للتطبيق قبل أول فتح للقفل. النسخ السحابي معطل."
            ),
            Triple(
                "مخاطبان اختیاری است: فقط برای انتخاب تماس‌های مجاز خوانده می‌شوند. ذخیرهٔ فهرست، ستارهٔ مخاطبان گوشی را تغییر می‌دهد و ممکن است در برنامه‌های دیگر یا همگام‌سازی مخاطبان گوشی هم دیده شود. آسا نام و شمارهٔ مخاطبان را در فایل جداگانه ذخیره یا ارسال نمی‌کند.",
                "Contacts access is optional and used to choose allowed callers. Saving the list changes starred contacts in the phone, which other apps or your phone's contact sync may also reflect. ASA does not separately save or upload contact names or numbers.",
                "إذن جهات الاتصال اختياري لاختيار المتصلين المسموح لهم. يغيّر حفظ القائمة النجوم في جهات اتصال الهاتف، وقد يظهر ذلك في تطبيقات أخرى أو مزامنة الهاتف. لا تحفظ آسا الأسماء والأرقام بصورة منفصلة ولا ترفعها."
            ),
            Triple(
                "با فعال‌کردن تغییر خودکار شهر، موقعیت حدود هر ۵ دقیقه و هنگام جابه‌جایی بررسی می‌شود؛ حتی با صفحهٔ قفل. اعلانِ توقف نمایش داده می‌شود. فقط آخرین موقعیت روی گوشی ذخیره می‌شود.",
                "With automatic city updates enabled, location is checked about every 5 minutes as you move, even with the screen locked. A notification lets you stop updates. Only the latest location is saved on this phone.",
                "عند تفعيل تحديث المدينة تلقائيًا، يُفحص الموقع كل ٥ دقائق تقريبًا أثناء التنقل، حتى مع قفل الشاشة. يظهر إشعار لإيقاف التحديث. يُحفظ آخر موقع فقط على الهاتف."
            ),
            Triple(
                "مزاحم نشوید برای سایلنت زمان‌دار است. هشدار دقیق برای پایان تایمر و زمان یادآور است. اعلان و نمایش تمام‌صفحه برای یادآور و صفحهٔ قفل است. اگر نمایش روی قفل روشن باشد، دیگران می‌توانند عنوان یادآور را ببینند؛ از تنظیمات یادآوری خاموشش کنید.",
                "Do Not Disturb access controls timed silence. Exact alarms end timers and deliver reminders. Notification and full-screen permissions support reminders and the lock screen. With lock-screen display enabled, others can see reminder titles; disable it in reminder settings.",
                "يُستخدم إذن عدم الإزعاج للصامت المؤقت، والتنبيه الدقيق لإنهاء المؤقت والتذكير، وأذونات الإشعارات وملء الشاشة للتذكيرات وشاشة القفل. عند تفعيل عرض القفل يمكن للآخرين رؤية عنوان التذكير؛ عطّله من إعدادات التذكير."
            ),
            Triple(
                "اذان و صلوات داخل برنامه هستند و اینترنت لازم ندارند. هشدار دقیق و نمایش تمام‌صفحه فقط برای گزینه‌های فعال شما استفاده می‌شوند. هنگام پخش، اعلان توقف صدا و یک سرویس موقت با قفل بیداری وجود دارد؛ با پایان یا توقف صدا آزاد می‌شود و مهلت آن از مدت واقعی فایل محاسبه می‌شود. اذان ولوم رسانه را تغییر نمی‌دهد و در حالت بی‌صدا پخش نمی‌شود. فقط یادآورها ولوم هشدار را موقتاً زیاد می‌کنند و سپس آن را بازمی‌گردانند؛ تغییر دستی ولوم شما حفظ می‌شود.",
                "Adhan and salawat audio is bundled offline. Exact alarms and full-screen display serve the options you enable. Playback uses a temporary foreground service, a stop notification and a wake lock, released when playback ends or stops, with a duration-based timeout. Adhan respects media volume and silent mode. Only reminders temporarily raise alarm volume, then restore it unless you changed it manually.",
                "الأذان والصلوات مضمنة دون إنترنت. التنبيهات الدقيقة وملء الشاشة للخيارات التي تفعلها. يستخدم التشغيل خدمة مؤقتة مع إشعار إيقاف وقفل يقظة، تُحرّر عند الانتهاء أو الإيقاف، مع مهلة محسوبة حسب مدة الملف. يحترم الأذان مستوى صوت الوسائط والوضع الصامت. ترفع التذكيرات فقط صوت المنبه مؤقتاً ثم تعيده، مع الحفاظ على تعديلاتك اليدوية."
            ),
            Triple(
                "گزارش خطا به‌صورت محدود روی گوشی می‌ماند و خودکار ارسال نمی‌شود. کپی گزارش فقط با انتخاب شماست. برای پاک‌کردن اطلاعات برنامه، ابتدا سایلنت فعال را پایان دهید و سپس از تنظیمات اندروید داده‌های برنامه را پاک کنید. ستاره‌های مخاطبان مستقل از داده‌های برنامه هستند.",
                "A limited diagnostic history stays on the device and is never sent automatically. Copying it is your choice. To erase app data, first end active silence, then clear app storage in Android settings. Contact stars are separate from app data.",
                "يبقى سجل تشخيص محدود على الجهاز ولا يُرسل تلقائياً. نسخه يتم باختيارك. لحذف بيانات التطبيق، أنهِ الصامت النشط أولاً ثم امسح بيانات التطبيق من إعدادات أندرويد. نجوم جهات الاتصال مستقلة عن بيانات التطبيق."
            )
        )
        // Walks the list in order and adds one notice per Triple, so the notices appear in the
        // same order as the list above. Each notice uses the text returned by L.choose for that
        // Triple, and every notice gets the same Ui.sky argument.
        rows.forEach { item ->
            Ui.add(
                content,
                Ui.notice(
                    c,
                    L.choose(c, item.first, item.second, item.third),
                    Ui.sky
                )
            )
        }
        // A ScrollView can hold only one direct child, which is why all the notices are first
        // gathered into a single container. The scroll view lets this long text be scrolled inside
        // the dialog.
        val scroll = ScrollView(c)
        scroll.addView(content)
        GlassDialog(c)
            .setTitle("حریم خصوصی و دسترسی‌ها")
            .setView(scroll)
            .setPositiveButton("بستن", null)
            .show()
    }
}
