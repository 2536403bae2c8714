/*
 * Fetches a text body over HTTPS and keeps it on disk as a JSON record named by the SHA-256 of the
 * given string. get first tries that record, then a per-URL back-off file written after 429 or 503
 * answers. Only then does it make up to four requests, following redirects by hand. Each hop goes
 * back through url and is refused when the host resolves to a local, private or multicast address.
 * Every disk write goes through atomic, which also trims the directory, and get is synchronized so
 * calls on this object never interleave their file updates.
 */
package ir.mivavia.silent

import android.content.Context
import android.net.Network
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.URL
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/** دریافت HTTPS با کش روی دیسک و رعایت Retry-After. */
object OnlineData {

    /**
     * Trims the input, then accepts only https with no user info, a nonblank host and the default
     * or 443 port; it checks the length on the untrimmed input and otherwise throws
     * IllegalArgumentException.
     */
    fun url(value: String): URL {
        val u = URL(value.trim())
        require(
            u.protocol == "https" && u.userInfo == null &&
                u.host.isNotBlank() && (u.port == -1 || u.port == 443) &&
                value.length <= 2048
        ) { "نشانی معتبر HTTPS وارد کنید" }
        return u
    }

    data class Response(val body: String, val received: Long, val expires: Long, val cached: Boolean)

    @Synchronized
    fun get(c: Context, value: String, minAge: Long = 15L * 60_000, network: Network? = null): Response {
        var target = url(value)
        /**
         * The name comes from the raw input, not the trimmed or redirected target, so inputs that
         * differ only in whitespace get separate files.
         */
        val file = File(c.filesDir, "online/${MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }}.json")
        val cached = runCatching { JSONObject(file.readText()) }.getOrNull()
        val now = System.currentTimeMillis()
        /**
         * Outside a back-off, a cached body is served only while now is between received and the
         * earlier of expires and received + minAge; a clock set back before received forces a fetch.
         */
        if (cached != null && now >= cached.optLong("received") &&
            now < minOf(cached.optLong("expires"), cached.optLong("received") + minAge)
        ) return Response(cached.getString("body"), cached.getLong("received"), cached.getLong("expires"), true)
        val control = File(c.filesDir, "online/${file.nameWithoutExtension}.retry")
        /**
         * A missing or unreadable back-off file counts as 0, meaning no back-off.
         */
        val wait = runCatching { control.readText().toLong() }.getOrDefault(0L)
        /**
         * During a back-off any cached body is served whatever its age; with no cache, the next
         * line throws.
         */
        if (now < wait && cached != null)
            return Response(cached.getString("body"), cached.getLong("received"), cached.getLong("expires"), true)
        require(now >= wait) { "سرویس شلوغ است؛ بعداً دوباره تلاش کنید" }

        /**
         * Each pass returns, throws, or moves on after a redirect, so four redirects in a row
         * reach the error after the loop.
         */
        repeat(4) {
            val addresses = network?.getAllByName(target.host) ?: InetAddress.getAllByName(target.host)
            require(!addresses.any {
                it.isAnyLocalAddress || it.isLoopbackAddress || it.isLinkLocalAddress ||
                    it.isSiteLocalAddress || it.isMulticastAddress
            }) { "نشانی شبکهٔ عمومی وارد کنید" }
            val connection = (network?.openConnection(target) ?: target.openConnection()) as HttpsURLConnection
            try {
                // Turning off automatic redirects makes every Location pass through url and the
                // address check on the next pass.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 12_000
                connection.readTimeout = 12_000
                connection.setRequestProperty("User-Agent", "ASA/3.0.0 (Android; ir.mivavia.silent)")
                connection.setRequestProperty("Accept", "application/json, application/rss+xml, application/atom+xml, application/xml, text/xml;q=0.9")
                connection.setRequestProperty("Accept-Encoding", "gzip")
                // The empty Last-Modified stored when the server sent none is skipped here.
                cached?.optString("modified")?.takeIf { it.isNotBlank() }?.let {
                    connection.setRequestProperty("If-Modified-Since", it)
                }

                val code = connection.responseCode
                if (code in listOf(301, 302, 303, 307, 308)) {
                    val location = connection.getHeaderField("Location") ?: error("نشانی پاسخ نامعتبر است")
                    // A relative Location is resolved against the current target.
                    target = url(URL(target, location).toString())
                    return@repeat
                }
                val expires = now + minAge
                if (code == 304 && cached != null) {
                    // A 304 pushes expires forward but keeps the old body and received time.
                    atomic(file, cached.apply { put("expires", expires) }.toString())
                    return Response(cached.getString("body"), cached.getLong("received"), expires, true)
                }
                if (code == 429 || code == 503) {
                    // A numeric Retry-After in seconds is capped at one day and turned into
                    // milliseconds, so "120" gives 120000. Otherwise the header is read as an HTTP
                    // date, and a missing header gives 30 minutes.
                    val after = connection.getHeaderField("Retry-After")?.toLongOrNull()?.coerceIn(0, 86_400)?.times(1000)
                        ?: (connection.getHeaderFieldDate("Retry-After", now + 1_800_000L) - now).coerceIn(0, 86_400_000L)
                    // The back-off lasts at least minAge: with "120" and the default minAge it
                    // ends at now + 900000.
                    atomic(control, (now + maxOf(after, minAge)).toString())
                    if (cached != null) {
                        atomic(file, cached.put("expires", now + maxOf(after, minAge)).toString())
                        return Response(cached.getString("body"), cached.getLong("received"), cached.getLong("expires"), true)
                    }
                    error("سرویس شلوغ است؛ بعداً دوباره تلاش کنید")
                }
                require(code == 200) { "دریافت اطلاعات انجام نشد ($code)" }
                val stream = if (connection.contentEncoding.equals("gzip", true)) GZIPInputStream(connection.inputStream)
                else connection.inputStream
                val bytes = stream.use { input ->
                    ByteArrayOutputStream().also { output ->
                        val buf = ByteArray(16 * 1024)
                        // The loop stops reading once more than 1 MiB is buffered. A body of
                        // exactly 1 MiB still reaches end-of-stream and passes the check after the
                        // loop.
                        while (output.size() <= 1024 * 1024) {
                            // An interrupt is checked between reads and surfaces as
                            // InterruptedIOException.
                            if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                        }
                    }.toByteArray()
                }
                require(bytes.size <= 1024 * 1024) { "پاسخ سرویس بیش از حد بزرگ است" }
                // A successful 200 ends any back-off for this URL.
                control.delete()
                // The body is decoded as UTF-8 whatever charset the server declares.
                val body = bytes.toString(Charsets.UTF_8)
                file.parentFile!!.mkdirs()
                atomic(file, JSONObject()
                    .put("body", body).put("received", now).put("expires", expires)
                    .put("modified", connection.getHeaderField("Last-Modified") ?: "").toString())
                return Response(body, now, expires, false)
            } finally {
                connection.disconnect()
            }
        }
        error("تعداد تغییر مسیر زیاد است")
    }

    /**
     * Writes to a .tmp sibling and renames it over the target; if the rename fails, check throws
     * IllegalStateException.
     */
    private fun atomic(file: File, text: String) {
        file.parentFile!!.mkdirs()
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(text)
        check(temp.renameTo(file))
        // Keeps the 39 most recently modified other files, cache and .retry alike, and deletes the
        // rest.
        file.parentFile!!.listFiles()?.filter { it.isFile && it != file && !it.name.endsWith(".tmp") }
            ?.sortedByDescending { it.lastModified() }?.drop(39)?.forEach { it.delete() }
    }
}
