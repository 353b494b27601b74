package com.talrotix.keyboard.ime

import android.content.Context

/**
 * crashState is volatile so a read on any thread sees the latest supplier.
 */
object TraceRecorder {

    /** supplies a description of the current state for crash reports */
    @Volatile
    var crashState: (() -> String)? = null

    fun install(context: Context) {
    }
}
