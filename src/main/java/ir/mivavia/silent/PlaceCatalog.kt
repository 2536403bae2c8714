/*
 * Opens a read-only SQLite catalog of places shipped in the app's assets, copying it into the
 * database directory when no copy exists yet, and answers count, region, text-search and
 * nearest-place queries against it. search runs the query through normalize to build prefix
 * full-text terms on a lookup table, then filters places by country and optional admin and pages
 * them by population. nearest narrows candidates with a coordinate box in SQL, then picks one by
 * true distance. Callers close the catalog to release the database handle.
 */
package ir.mivavia.silent

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.text.Normalizer
import kotlin.math.cos

class PlaceCatalog(context: Context) : Closeable {
    private val db: SQLiteDatabase

    init {
        val app = context.applicationContext
        val target = app.getDatabasePath("places-v2.sqlite")
        // The copy is written to a temporary file and then renamed, so an interrupted copy never
        // leaves a partial target that the isFile check would accept. The shared lock stops two
        // instances in one process from copying at once.
        synchronized(copyLock) {
            if (!target.isFile) {
                target.parentFile!!.mkdirs()
                val temp = File(target.parentFile, "places-v2.copy")
                try {
                    app.assets.open("places-v2.sqlite").use { input -> FileOutputStream(temp).use { input.copyTo(it) } }
                    check(temp.renameTo(target))
                } finally {
                    // After a successful rename the temporary path no longer exists, so this
                    // delete only cleans up after a failed copy.
                    temp.delete()
                }
            }
        }
        db = SQLiteDatabase.openDatabase(target.path, null, SQLiteDatabase.OPEN_READONLY)
        app.getDatabasePath("places-v1.sqlite").delete()
    }

    fun count(country: String): Int = db.rawQuery("SELECT count(*) FROM places WHERE country=?", arrayOf(country)).use {
        // count(*) always returns exactly one row, so moving to the first row cannot fail.
        it.moveToFirst()
        it.getInt(0)
    }

    /**
     * Each pair is (admin, name), sorted by name. The admin value is the one search accepts as its
     * admin filter.
     */
    fun regions(country: String): List<Pair<String, String>> = db.rawQuery("SELECT admin,name FROM regions WHERE country=? ORDER BY name", arrayOf(country)).use {
        buildList { while (it.moveToNext()) add(it.getString(0) to it.getString(1)) }
    }

    // Each normalized word becomes a prefix term of a full-text match on the lookup table.
    fun search(country: String, admin: String?, query: String, limit: Int = 80, offset: Int = 0): List<PlaceEntry> {
        require(country in countries && limit in 1..101 && offset >= 0)
        // Only the first 8 words are kept. A query that is empty or only punctuation yields no
        // tokens, so the MATCH clause is skipped and every place in the country (and admin) is
        // listed.
        val tokens = normalize(query).split(' ').filter(String::isNotBlank).take(8)
        val args = arrayListOf<String>(country)
        val where = StringBuilder("p.country=?")
        admin?.let { where.append(" AND p.admin=?"); args += it }
        // Each token is quoted with a * inside (FTS4's prefix form), so "tehran pars" becomes
        // "tehran*" AND "pars*". normalize leaves only letters, digits and spaces, so a token cannot carry its
        // own quotes.
        if (tokens.isNotEmpty()) { where.append(" AND p.id IN (SELECT rowid FROM lookup WHERE lookup MATCH ?)"); args += tokens.joinToString(" AND ") { "\"$it*\"" } }
        // Arguments must follow placeholder order: country, then admin, then the match string,
        // then limit and offset.
        args += arrayOf(limit.toString(), offset.toString())
        return db.rawQuery(
            "SELECT p.id,p.country,p.admin,p.region,p.district,p.name,p.name_fa,p.name_ar,p.latin,p.lat,p.lon,p.zone FROM places p WHERE $where ORDER BY p.population DESC,p.id LIMIT ? OFFSET ?",
            args.toTypedArray(),
        ).use { it.toEntries() }
    }

    // Candidates come from a one-degree box (widened in longitude by the latitude's cosine); the closest within 100 km wins.
    fun nearest(latitude: Double, longitude: Double): PlaceEntry? {
        require(latitude in -89.0..89.0 && longitude in -180.0..180.0)
        // The 0.02 floor keeps the box finite near the poles. At 60° the cosine is 0.5, so the box
        // spans ±2° of longitude.
        val latCos = cos(Math.toRadians(latitude)).coerceAtLeast(0.02)
        val deg = 1.0
        val weightedLon = deg / latCos
        // Ordering uses squared degree differences, with the longitude difference scaled by cos².
        // This approximates distance well enough to keep the 32 likeliest candidates.
        val candidates = db.rawQuery(
            "SELECT id,country,admin,region,district,name,name_fa,name_ar,latin,lat,lon,zone FROM places WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ? ORDER BY (lat-?)*(lat-?)+(lon-?)*(lon-?)*? LIMIT 32",
            arrayOf((latitude - deg).toString(), (latitude + deg).toString(), (longitude - weightedLon).toString(), (longitude + weightedLon).toString(), latitude.toString(), latitude.toString(), longitude.toString(), longitude.toString(), (latCos * latCos).toString()),
        ).use { it.toEntries() }
        // Returns null when the box holds no place or when the closest one is more than 100 km
        // away.
        return candidates.minByOrNull { distanceMeters(latitude, longitude, it) }?.takeIf { distanceMeters(latitude, longitude, it) <= 100_000f }
    }

    private fun Cursor.toEntries(): List<PlaceEntry> = buildList {
        // Column indexes match the shared column order of both SELECT lists.
        while (moveToNext()) add(PlaceEntry(getLong(0),getString(1),getString(2),getString(3),getString(4),getString(5),getString(6),getString(7),getString(8),getDouble(9),getDouble(10),getString(11)))
    }
    private fun distanceMeters(latitude: Double, longitude: Double, entry: PlaceEntry): Float = FloatArray(1).also { Location.distanceBetween(latitude, longitude, entry.latitude, entry.longitude, it) }[0]
    override fun close() = db.close()

    companion object {
        private val copyLock = Any()
        val countries = listOf("IR","IQ","TR","OM","AE","SA","AF","PK","QA","BH","KW","AM","TJ","GE","TM","AZ","SY","JO","PS","YE")
        // These names are index-aligned with countries.
        val countryNames = listOf("ایران","عراق","ترکیه","عمان","امارات","عربستان","افغانستان","پاکستان","قطر","بحرین","کویت","ارمنستان","تاجیکستان","گرجستان","ترکمنستان","آذربایجان","سوریه","اردن","فلسطین","یمن")
        // Folds letter variants to one form and uses NFKD to strip combining marks. It then
        // lowercases, turns each non-letter or non-digit into a space and collapses runs of
        // spaces, so "Tehrán-Pars" becomes "tehran pars".
        fun normalize(value: String): String = buildString {
            val folded = value.take(160).map { when (it) {
                'ı' -> 'i'
                'آ','أ','إ','ٱ' -> 'ا'
                'ـ','\u200c' -> ' '
                'ك' -> 'ک'
                'ى','ي' -> 'ی'
                else -> it
            } }.joinToString("")
            val stripped = Normalizer.normalize(folded, Normalizer.Form.NFKD).filterNot { Character.getType(it) == Character.NON_SPACING_MARK.toInt() || Character.getType(it) == Character.ENCLOSING_MARK.toInt() }
            append(stripped.lowercase().map { ch -> if (Character.isLetterOrDigit(ch)) ch else ' ' }.joinToString("").trim().replace(Regex("\\s+"), " "))
        }
    }
}
