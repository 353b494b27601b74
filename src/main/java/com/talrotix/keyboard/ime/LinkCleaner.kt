package com.talrotix.keyboard.ime

/**
 * Strips tracking parameters from links.
 */
object LinkCleaner {
    /** Punctuation at a link's end that belongs to the surrounding prose, not the link. */
    private const val TRAILING_PROSE = ".,;:!?)]}"

    /**
     * Ends at whitespace, angle brackets or quotes; trailing prose punctuation is still matched
     * and cut later in cleanUrl.
     */
    private val LINK = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)

    /** `utm_` prefixed parameters are stripped by rule, this covers rest. */
    private val EVERYWHERE = setOf(
        "fbclid", "gclid", "gclsrc", "dclid", "gbraid", "wbraid", "msclkid", "yclid",
        "twclid", "ttclid", "igshid", "igsh", "mc_cid", "mc_eid", "_hsenc", "_hsmi",
        "mkt_tok", "_ga", "_gl", "oly_anon_id", "oly_enc_id", "vero_id", "wickedid",
        "rb_clickid", "s_cid",
    )

    /** Parameters stripped only on these hosts and their subdomains. */
    private val SITES: List<Pair<String, Set<String>>> = listOf(
        "youtube.com" to setOf("si", "feature", "pp"),
        "youtu.be" to setOf("si", "feature"),
        "spotify.com" to setOf("si", "context"),
        "instagram.com" to setOf("img_index"),
        "x.com" to setOf("s", "t", "ref_src", "ref_url"),
        "twitter.com" to setOf("s", "t", "ref_src", "ref_url"),
        "facebook.com" to setOf("mibextid", "rdid", "sfnsn"),
        "tiktok.com" to setOf("is_from_webapp", "sender_device", "sender_web_id", "_r", "_t", "u_code"),
        "reddit.com" to setOf("share_id", "rdt", "ref", "ref_source"),
        "linkedin.com" to setOf("trk", "trackingid", "lipi", "rcm"),
        "threads.net" to setOf("xmt", "slof"),
    )

    /** Cleans every link in [text], as in a pasted paragraph. */
    fun clean(text: String): String = LINK.replace(text) { cleanUrl(it.value) }

    /**
     * The edit that turns the last word before the caret from a link into the cleaned
     * link, if that is one. Whitespace after the word is kept.
     */
    fun cleanLastLink(before: CharSequence): Replacement? {
        var end = before.length
        // Skip trailing whitespace so a link followed by a just-typed space is still found.
        while (end > 0 && before[end - 1].isWhitespace()) end--
        var start = end
        while (start > 0 && !before[start - 1].isWhitespace()) start--
        val word = before.subSequence(start, end).toString()
        if (!LINK.containsMatchIn(word)) return null
        val cleaned = clean(word)
        // Null when nothing was removed, so no edit is made.
        if (cleaned == word) return null
        return Replacement(before.length - start, cleaned + before.subSequence(end, before.length))
    }

    /**
     * One URL with the tracking parameters removed. Trailing punctuation and the
     * fragment are kept.
     */
    fun cleanUrl(link: String): String {
        var end = link.length
        // "…?a=1)." keeps ")." aside and puts it back after cleaning.
        while (end > 0 && link[end - 1] in TRAILING_PROSE) end--
        val prose = link.substring(end)
        val url = link.substring(0, end)
        // The fragment is split off first, so a '?' inside it is never read as the query.
        val hash = url.indexOf('#')
        val address = if (hash < 0) url else url.substring(0, hash)
        val fragment = if (hash < 0) "" else url.substring(hash)
        val question = address.indexOf('?')
        if (question < 0) return link
        val base = address.substring(0, question)
        val host = hostOf(base)
        val parts = address.substring(question + 1).split('&')
        // Empty parts from "&&" are kept; only the lowercased name is tested, never the value.
        val kept = parts.filterNot { part ->
            part.isNotEmpty() && isTracking(part.substringBefore('=').lowercase(), host)
        }
        // Nothing removed returns the exact input, which cleanLastLink relies on.
        if (kept.size == parts.size) return link
        return base + (if (kept.isEmpty()) "" else "?" + kept.joinToString("&")) + fragment + prose
    }

    /**
     * A site matches only itself or a dotted subdomain, so "notyoutube.com" never matches
     * "youtube.com".
     */
    private fun isTracking(name: String, host: String): Boolean = when {
        name.startsWith("utm_") -> true
        name in EVERYWHERE -> true
        else -> SITES.any { (site, names) ->
            name in names && (host == site || host.endsWith(".$site"))
        }
    }

    /**
     * The host without scheme, path, user info and port, lowercased.
     */
    private fun hostOf(base: String): String =
        base.substringAfter("://", "").substringBefore('/').substringAfterLast('@')
            .substringBefore(':').lowercase()

    /** [span] characters before the caret are replaced by [text]. */
    data class Replacement(val span: Int, val text: String)
}
