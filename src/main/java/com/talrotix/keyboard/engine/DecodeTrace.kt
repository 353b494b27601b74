package com.talrotix.keyboard.engine

/**
 * Decode-trace sink, kept static so the engine layer never imports android.*. Installing a
 * new sink replaces the previous one. Blocks from concurrent decodes may reach the sink in
 * any order.
 */
object DecodeTrace {
    /**
     * Volatile so a sink installed from another thread is seen by decoding threads without
     * locking.
     */
    @Volatile
    var sink: ((String) -> Unit)? = null

    val enabled: Boolean get() = sink != null

    /**
     * Inside [holding], lines are collected instead of emitted. A ThreadLocal, not a shared
     * accumulator, because decodes may overlap: only what the holding thread decoded inside
     * the window is collected, and lines from other threads are not mixed in.
     */
    @PublishedApi
    internal val heldLines = ThreadLocal<ArrayList<String>?>()

    /**
     * Lazy on purpose: message strings are only built when tracing is enabled, so the
     * disabled state pays one null-check per call site.
     *
     * Inside a [holding] window on the same thread the lines are collected rather than
     * emitted.
     */
    inline fun log(message: () -> String) {
        // Reading sink once means a sink cleared concurrently after this check is still the one
        // called.
        val emit = sink ?: return
        val held = heldLines.get()
        val line = message()
        if (held != null) held.add(line) else emit(line)
    }

    /**
     * Runs [block] with this thread's decode-trace lines collected instead of emitted,
     * returning both the block's result and every line it would have emitted. Pass-through
     * (empty list) when tracing is disabled.
     */
    fun <T> holding(block: () -> T): Pair<T, List<String>> {
        // If a sink is installed while this block runs, its lines are emitted directly rather than
        // held.
        if (sink == null) return block() to emptyList()
        val lines = ArrayList<String>()
        heldLines.set(lines)
        return try {
            block() to lines
        } finally {
            // Cleared in finally so a throwing block does not leave this thread collecting; lines
            // gathered before the throw are dropped.
            heldLines.set(null)
        }
    }

    fun write(lines: List<String>) {
        val emit = sink ?: return
        for (line in lines) emit(line)
    }

    /** Adaptive-weights change epoch for the per-decode header. */
    @Volatile
    var epoch: Int = 0
}
