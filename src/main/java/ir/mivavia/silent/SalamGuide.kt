/*
 * Defines a fixed, ordered list of greeting steps, each pairing a destination coordinate with the
 * people addressed and the Arabic text. It computes the initial great-circle bearing from a user
 * position to a step's coordinates. Callers read steps in list order and pass each one to bearing
 * with the user's latitude and longitude.
 */
package ir.mivavia.silent

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * رهنمای سلام به معصومان، با جهتِ هر مقصد نسبت به مختصات کاربر و ذکر آن.
 */
object SalamGuide {

    /**
     * The first and last steps share the Kaaba coordinates, so bearing returns the same direction
     * for both. Each step's own arabic string holds every line of its greeting, joined with
     * newline characters.
     */
    val steps: List<SalamStep> = listOf(
        SalamStep(
            name = "قبله",
            destination = "قبله",
            latitude = QiblaMath.KAABA_LAT,
            longitude = QiblaMath.KAABA_LON,
            people = listOf(
                SalamPerson("حضرت محمد (ص)", ""),
                SalamPerson("امام علی (ع)", ""),
                SalamPerson("حضرت فاطمه (س)", ""),
                SalamPerson("امام حسن (ع)", ""),
                SalamPerson("امام سجاد (ع)، امام باقر (ع)، امام صادق (ع) و دیگر اهل‌بیت (ع)", ""),
            ),
            arabic = "السَّلَامُ عَلَيْكَ يَا رَسُولَ اللَّهِ وَرَحْمَةُ اللَّهِ وَبَرَكَاتُهُ.\n" +
                "السَّلَامُ عَلَيْكَ يَا أَمِيرَ الْمُؤْمِنِينَ، يَا عَلِيَّ بْنَ أَبِي طَالِبٍ.\n" +
                "السَّلَامُ عَلَيْكِ يَا أَيَّتُهَا الصِّدِّيقَةُ الشَّهِيدَةُ، يَا فَاطِمَةُ الزَّهْرَاءُ، يَا بِنْتَ رَسُولِ اللَّهِ.\n" +
                "السَّلَامُ عَلَيْكَ يَا حَسَنَ بْنَ عَلِيٍّ.\n" +
                "السَّلَامُ عَلَيْكُمْ يَا أَهْلَ بَيْتِ النُّبُوَّةِ جَمِيعًا وَرَحْمَةُ اللَّهِ وَبَرَكَاتُهُ.",
            instruction = "",
        ),
        SalamStep(
            name = "کربلا (عتبات)",
            destination = "کربلا",
            latitude = 32.6164,
            longitude = 44.0324,
            people = listOf(
                SalamPerson("امام حسین (ع)", ""),
                SalamPerson("امام کاظم (ع)", ""),
                SalamPerson("امام جواد (ع)", ""),
                SalamPerson("امام هادی (ع)", ""),
                SalamPerson("امام حسن عسکری (ع)", ""),
            ),
            arabic = "السَّلَامُ عَلَيْكَ يَا أَبَا عَبْدِ اللَّهِ.\n" +
                "السَّلَامُ عَلَيْكَ يَا بْنَ رَسُولِ اللَّهِ.\n" +
                "السَّلَامُ عَلَيْكَ يَا بْنَ أَمِيرِ الْمُؤْمِنِينَ وَابْنَ سَيِّدِ الْوَصِيِّينَ.\n" +
                "السَّلَامُ عَلَيْكَ يَا بْنَ فَاطِمَةَ الزَّهْرَاءِ سَيِّدَةِ نِسَاءِ الْعَالَمِينَ.\n" +
                "السَّلَامُ عَلَيْكَ وَعَلَى الْأَرْوَاحِ الَّتِي حَلَّتْ بِفِنَائِكَ وَرَحْمَةُ اللَّهِ وَبَرَكَاتُهُ.\n" +
                "السَّلَامُ عَلَيْكَ يَا مُوسَى بْنَ جَعْفَرٍ.\n" +
                "السَّلَامُ عَلَيْكَ يَا جَوَادَ الْأَئِمَّةِ، يَا بْنَ الرِّضَا.\n" +
                "السَّلَامُ عَلَيْكَ يَا هَادِيَ الْأُمَمِ.\n" +
                "السَّلَامُ عَلَيْكَ يَا حَسَنُ الْعَسْكَرِيُّ.\n" +
                "جَمِيعًا وَرَحْمَةُ اللَّهِ وَبَرَكَاتُهُ.",
            instruction = "",
        ),
        SalamStep(
            name = "مشهد",
            destination = "مشهد",
            latitude = 36.2879,
            longitude = 59.6158,
            people = listOf(SalamPerson("امام رضا (ع)", "")),
            arabic = "السَّلَامُ عَلَيْكَ يَا مَوْلَايَ، يَا غَرِيبَ الْغُرَبَاءِ.\n" +
                "وَيَا مُعِينَ الضُّعَفَاءِ وَالْفُقَرَاءِ.\n" +
                "يَا سُلْطَانُ، يَا أَبَا الْحَسَنِ، يَا عَلِيَّ بْنَ مُوسَى الرِّضَا.\n" +
                "وَرَحْمَةُ اللَّهِ وَبَرَكَاتُهُ.",
            instruction = "",
        ),
        SalamStep(
            name = "سلام به امام زمان (عج)",
            destination = "قبله",
            latitude = QiblaMath.KAABA_LAT,
            longitude = QiblaMath.KAABA_LON,
            people = listOf(SalamPerson("امام زمان (عج)", "")),
            arabic = "السَّلَامُ عَلَيْكَ يَا مَوْلَانَا يَا صَاحِبَ الزَّمَانِ.\n" +
                "السَّلَامُ عَلَيْكَ يَا خَلِيفَةَ الرَّحْمَنِ.\n" +
                "السَّلَامُ عَلَيْكَ يَا شَرِيكَ الْقُرْآنِ، وَيَا إِمَامَ الْإِنْسِ وَالْجَانِّ.\n" +
                "عَجَّلَ اللَّهُ تَعَالَى فَرَجَهُ، وَسَهَّلَ اللَّهُ مَخْرَجَهُ، وَرَحْمَةُ اللَّهِ وَبَرَكَاتُهُ.",
            instruction = "درحالیکه دست بر سر گذاشته و از کمر به حالت تعظیم واحترام خم شده ای",
        ),
    )

    /**
     * جهت (درجهٔ شمال‌گرد) از کاربر به یک گام؛ null یعنی مختصات نامعتبر است یا نقطه منطبق و جهتی مشخص نیست.
     */
    fun bearing(lat: Double, lon: Double, step: SalamStep): Double? {
        // NaN or infinite input would turn every later trigonometric result into NaN, so it is
        // rejected here.
        if (!lat.isFinite() || !lon.isFinite()) return null
        // Latitudes within one degree of either pole are refused, because near a pole the north
        // reference for a bearing degenerates.
        if (lat !in -89.0..89.0 || lon !in -180.0..180.0) return null
        // Coincidence is tested with the summed absolute degree differences. For example, a user
        // at 36.28795, 59.6158 is 0.00005 from Mashhad, which is below 0.0002, so the result is
        // null.
        if (abs(lat - step.latitude) + abs(lon - step.longitude) < 0.0002) return null

        val p1 = Math.toRadians(lat)
        val p2 = Math.toRadians(step.latitude)
        // The longitude difference runs from the user to the destination, which makes eastward
        // destinations give positive angles.
        val dl = Math.toRadians(step.longitude - lon)
        // y and x are the east and north components of the initial great-circle direction.
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        // When both components are essentially zero, for example at antipodal points, atan2 has no
        // meaningful angle to return.
        if (hypot(x, y) < 1e-10) return null
        // A worked case: a user at 0,0 and a destination at 0,90 give y=1 and x=0, so atan2 yields
        // 90 degrees, which is due east.
        return QiblaMath.normalize(Math.toDegrees(atan2(y, x)))
    }
}
