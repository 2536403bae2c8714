/*
 * Keeps card audio as files named by the SHA-256 hex of their bytes in a private directory, so
 * identical content shares one file. import reads a URI with a per-file cap, checks that the
 * platform finds an audio track, then passes the bytes to store. store prunes stale files that no
 * card references, enforces the total cap and writes through a temporary file. attach records an
 * id on one side of a card through Leitner.
 */
package ir.mivavia.silent

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

/** Attached audio is stored privately and content-addressed, so shared audio is never duplicated. */
object StudyAudio {
    /**
     * MAX_FILE caps each clip at 2 MiB; MAX_TOTAL caps the whole directory at 16 MiB, which is
     * eight full-size clips.
     */
    const val MAX_TOTAL = 16 * 1024 * 1024; const val MAX_FILE = 2 * 1024 * 1024

    /** An empty id means "no audio"; any other id must be a SHA-256 hex digest. */
    fun valid(id: String): String {
        require(id.isEmpty() || Regex("[a-f0-9]{64}").matches(id)) { "شناسهٔ صوت معتبر نیست." }
        return id
    }
    fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    /**
     * An empty id fails here, so callers must handle "no audio" before asking for a file.
     */
    fun file(c: Context, id: String) = File(File(c.filesDir, "study-audio"), valid(id).also { require(it.isNotEmpty()) })
    fun references(boxes: List<StudyBox>) = boxes.flatMap { it.cards }.flatMap { listOf(it.frontAudio, it.backAudio) }
        .filter { it.isNotBlank() }.toSet()

    /** Verifies and stores audio under its content identity. */
    @Synchronized fun store(c: Context, bytes: ByteArray): String {
        require(bytes.isNotEmpty() && bytes.size <= MAX_FILE) { "هر صوت باید حداکثر ۲ مگابایت باشد." }
        val id = hash(bytes)
        val destination = file(c, id)
        // The same bytes give the same id, so an existing file is reused without writing or
        // pruning.
        if (destination.exists()) return id
        destination.parentFile!!.mkdirs()
        // Prune files no card references, but only once they are older than a day.
        val retained = references(Leitner.read(c))
        destination.parentFile!!.listFiles()?.filter {
            it.name !in retained && it.lastModified() < System.currentTimeMillis() - 24L * 60 * 60 * 1000
        }?.forEach { it.delete() }
        // Counts only the files left after pruning, plus the new clip: 15 MiB kept plus a 2 MiB
        // clip exceeds 16 MiB and fails.
        require((destination.parentFile!!.listFiles()?.sumOf { it.length() } ?: 0L) + bytes.size <= MAX_TOTAL) { "فضای صوت کارت‌ها پر است (۱۶ مگابایت). چند صوت را حذف کنید." }
        val temporary = File.createTempFile("audio-", ".tmp", destination.parentFile)
        // Renaming within the same directory means the id path only ever appears with complete
        // contents.
        try { temporary.writeBytes(bytes); check(temporary.renameTo(destination)) } finally { temporary.delete() }
        return id
    }

    /** Imports only bounded bytes that the platform can decode as audio. */
    fun import(c: Context, uri: Uri): String {
        val bytes = c.contentResolver.openInputStream(uri).use { stream ->
            val input = requireNotNull(stream)
            ByteArrayOutputStream().also { output ->
                val buffer = ByteArray(16 * 1024); while (true) { val count = input.read(buffer); if (count < 0) break
                    // The limit is checked before each write, so an oversized stream fails without
                    // being fully buffered.
                    require(output.size() + count <= MAX_FILE) { "هر صوت باید حداکثر ۲ مگابایت باشد." }; output.write(buffer, 0, count)
                }
            }.toByteArray()
        }
        // The retriever is given a file path, so the bytes are written to the cache directory
        // first.
        val probe = File.createTempFile("study-probe-", ".audio", c.cacheDir)
        try {
            probe.writeBytes(bytes)
            val retriever = MediaMetadataRetriever()
            try { retriever.setDataSource(probe.path); require(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes") { "این فایل صوت قابل پخش ندارد." } }
            finally { retriever.release() }
        } finally { probe.delete() }
        return store(c, bytes)
    }

    fun attach(c: Context, box: String, card: String, side: String, id: String) {
        require(side in listOf("front", "back")); valid(id)
        // first throws if no box has the given id.
        val boxes = Leitner.read(c); val current = boxes.first { it.id == box }; require(current.cards.any { it.id == card })
        Leitner.update(c, current.copy(cards = current.cards.map { if (it.id == card) if (side == "front") it.copy(frontAudio = id) else it.copy(backAudio = id) else it }))
    }
}
