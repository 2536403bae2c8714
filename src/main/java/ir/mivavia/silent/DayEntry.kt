package ir.mivavia.silent

/** یک رویداد محلی در یک روز مشخص + تکرار و زمان یادآوری. */
data class DayEntry(
    val id: String,
    val category: String,
    val title: String,
    val body: String,
    val day: Long,                 // روز
    val hour: Int = 9,
    val minute: Int = 0,
    val repeat: String = "none",   // نوع تکرار
    val alarm: Boolean = false,    // هشدار
    val zone: String = "Asia/Tehran",  // منطقهٔ زمانی
    val items: List<PurchaseItem> = emptyList(), // اقلام خرید
    val amount: String = "",       // مبلغ
    val currency: String = "تومان", // واحد پول
    val lock: Boolean = false      // قفل
)
