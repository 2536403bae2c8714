package ir.mivavia.silent

/** وضعیت یک روز تقویم: آیا تعطیل است و عنوان رویدادهایش. */
data class DayEvents(val holiday: Boolean, val titles: List<String>)
