/*
 * Keeps everything SymbolRowsDialog.summary needs for one page, so callers can rerun it as a plain
 * function.
 */
package com.talrotix.keyboard.settings

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.Preference

/** Recomputes one symbol page's row summary. */
internal class SymbolRowSummary(
    private val row: Preference,
    private val ctx: Context,
    private val prefs: SharedPreferences,
    private val page: Int,
) : () -> Unit {
    /**
     * Nothing is cached; each call recomputes the summary.
     */
    override fun invoke() { row.summary = SymbolRowsDialog.summary(ctx, prefs, page) }
}
