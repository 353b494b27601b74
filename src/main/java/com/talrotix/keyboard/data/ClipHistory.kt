package com.talrotix.keyboard.data

/**
 * The kept clips, newest first. Main thread only. [ttl] is read at every expiry check.
 */
class ClipHistory(private val ttl: () -> Long) {

    private val clips = ArrayList<Clip>()
    private var nextId = 1L

    val size: Int get() = clips.size

    /** Clips dropped as expired by the latest [live] or [restore]. */
    var expiredLast = 0
        private set

    fun clear() = clips.clear()

    /** False only when the text is too long to keep. */
    fun add(text: String, now: Long): Boolean {
        if (text.length > ClipRules.MAX_CHARS) return false
        clips.add(0, Clip(nextId++, text, now))
        return true
    }

    /**
     * Merges the loaded clips with those kept while the file was loading; a loaded clip whose id
     * is taken gets a new one.
     */
    fun restore(found: List<Clip>, now: Long) {
        nextId = maxOf(nextId, (found.maxOfOrNull { it.id } ?: 0) + 1)
        val taken = clips.mapTo(HashSet()) { it.id }
        for (c in found) clips.add(if (c.id in taken) c.copy(id = nextId++) else c)
        clips.sortByDescending { it.copiedAt }
        expire(now)
    }

    /** The clips still alive at [now], newest first. */
    fun live(now: Long): List<Clip> {
        expire(now)
        return ArrayList(clips)
    }

    fun delete(id: Long): Boolean = clips.removeAll { it.id == id }

    private fun expire(now: Long) {
        val ttl = ttl()
        val before = clips.size
        clips.removeAll { it.copiedAt + ttl <= now }
        expiredLast = before - clips.size
    }
}
