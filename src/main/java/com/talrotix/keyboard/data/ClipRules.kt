package com.talrotix.keyboard.data

/** How long and how much clipboard history is kept. */
object ClipRules {

    /** Longer texts are not kept. */
    const val MAX_CHARS = 50_000

    /** The oldest clips leave past this count. */
    const val MAX_CLIPS = 50

    private const val HOUR_MS = 60 * 60 * 1000L

    /** A clip's lifetime in ms; [shortLife] selects the shorter one. */
    fun ttl(shortLife: Boolean): Long = if (shortLife) HOUR_MS else 24 * HOUR_MS
}
