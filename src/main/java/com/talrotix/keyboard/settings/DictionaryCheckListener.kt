package com.talrotix.keyboard.settings

import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import java.text.DateFormat
import java.util.LinkedHashSet

/** Passes a change of the personal-words check box on to the activity. */
internal class DictionaryCheckListener(
    private val checked: LinkedHashSet<String>,
    private val dialog: AlertDialog,
    private val all: List<Pair<String, Int>>,
    private val activity: DictionarySettingsActivity,
    private val rows: List<Pair<String, Int>>,
    private val dates: Map<String, Long>,
    private val shown: ArrayList<Pair<String, Int>>,
    private val search: EditText,
    private val adapter: ArrayAdapter<String>,
    private val empty: TextView,
    private val list: ListView,
    private val dateFormat: DateFormat,
) : CompoundButton.OnCheckedChangeListener {
    /** The listener keeps the dialog and its views reachable while it is registered. */
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) =
        activity.toggleAll(
            checked, dialog, all, rows, dates, shown,
            search, adapter, empty, list, dateFormat,
            button, isChecked,
        )
}
