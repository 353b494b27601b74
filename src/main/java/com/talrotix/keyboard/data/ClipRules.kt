package com.talrotix.keyboard.data

/** How long clipboard history is kept, and how long a clip may be. */
object ClipRules {

    /** Longer texts are not kept. */
    const val MAX_CHARS = 50_000

    private const val HOUR_MS = 60 * 60 * 1000L

    /** A clip's lifetime in ms; [shortLife] selects the shorter one. */
    fun ttl(shortLife: Boolean): Long = if (shortLife) HOUR_MS else 24 * HOUR_MS
}
