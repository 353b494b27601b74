/*
 * Hands the preview line, owning fragment and edited field to KeyboardPrefsFragment.showNowPreview
 * after each change; the before and during callbacks do nothing.
 */
package com.talrotix.keyboard.settings

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

/** Refreshes the "now" preview line whenever the edited text changes. */
internal class NowPreviewWatcher(
    private val line: TextView,
    private val fragment: KeyboardPrefsFragment,
    private val edit: EditText,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Called once the edit is applied, so the field already holds its new text.
     */
    override fun afterTextChanged(s: Editable?) = KeyboardPrefsFragment.showNowPreview(line, fragment, edit)
}
