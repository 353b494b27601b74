/*
 * Watches the search field and, after each edit, hands its shared state back to the activity's
 * refillPersonalWords, which rebuilds the shown rows. The watcher only holds references to the
 * rows, the adapter, the views, the checked set and the dialog, which it shares with the activity,
 * and it changes none of them itself.
 */
package com.talrotix.keyboard.settings

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import java.text.DateFormat
import java.util.LinkedHashSet

/** Refills the personal-words list whenever the search text changes. */
internal class PersonalWordsWatcher(
    private val shown: ArrayList<Pair<String, Int>>,
    private val rows: List<Pair<String, Int>>,
    private val search: EditText,
    private val adapter: ArrayAdapter<String>,
    private val empty: TextView,
    private val list: ListView,
    private val dates: Map<String, Long>,
    private val activity: DictionarySettingsActivity,
    private val dateFormat: DateFormat,
    private val checked: LinkedHashSet<String>,
    private val dialog: AlertDialog,
) : TextWatcher {
    /**
     * Only the after-edit callback acts, so the two earlier callbacks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    /**
     * The text mid-change is not used, because the refill reads the search field itself once the
     * edit is done.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    /** Runs after every edit, clearing the field included. */
    override fun afterTextChanged(s: Editable?) =
        activity.refillPersonalWords(
            shown, rows, search, adapter, empty, list, dates, dateFormat, checked, dialog,
        )
}
