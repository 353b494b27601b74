/*
 * Lists the languages of Prefs.ALL_LANGUAGES by display name. A tap loads that language's personal
 * words on a single background thread and opens a dialog to filter, check and delete them. The
 * dialog's state lives in local collections passed from call to call: all holds every word with
 * its frequency, shown holds the matching subset in list order, and checked holds the selected
 * words. refillPersonalWords rebuilds shown, the adapter, the check marks and the delete button
 * from them; it runs when the dialog opens and after toggleAll. Deletions run on the same executor
 * and come back to the UI thread to hand checked and the dialog to ClearAndDismiss.
 */
package com.talrotix.keyboard.settings

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.talrotix.keyboard.R
import com.talrotix.keyboard.data.TalrotixDb
import java.text.DateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The languages, ordered by name; each opens its personal words, which can be searched, checked
 * one by one or all at once, and forgotten.
 */
class DictionarySettingsActivity : AppCompatActivity() {

    /**
     * code is used for both the Locale and the database lookups; label is the display name shown
     * in the list and in the dialog title.
     */
    class LangState(val code: String, val label: String)

    /**
     * With one thread, loads and deletes run one at a time in the order they are submitted;
     * onDestroy shuts it down.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.dict_settings_title)
        /**
         * Names are given in the UI's first locale, and the first letter is titlecased, because
         * some locales give names in lower case, such as French "allemand", which becomes
         * "Allemand".
         */
        val locale = resources.configuration.locales[0]
        val langs = DictionaryRows.byName(Prefs.ALL_LANGUAGES.map {
            LangState(it, Locale(it).getDisplayLanguage(locale).replaceFirstChar { c -> c.titlecase(locale) })
        }, LangLabel, locale)
        setContentView(ListView(this).apply {
            // The adapter keeps the order of langs, so a click's position indexes langs directly.
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, langs.map(LangLabel))
            setOnItemClickListener { _, _, position, _ -> openPersonal(langs[position]) }
        })
    }

    override fun onDestroy() {
        io.shutdown()
        super.onDestroy()
    }

    private fun openPersonal(lang: LangState) {
        io.execute {
            // Passes Int.MAX_VALUE as topN's count so the list is not cut short.
            val words = TalrotixDb.get(this).userWords().topN(lang.code, Int.MAX_VALUE)
            // Skipped when the activity is finishing, so no dialog opens on a closing screen.
            // dates is keyed by word; if a word repeats, associate keeps its last updatedAt.
            runOnUiThread { if (!isFinishing) showPersonal(lang, words.map { it.word to it.frequency }, words.associate { it.word to it.updatedAt }) }
        }
    }

    private fun showPersonal(lang: LangState, all: List<Pair<String, Int>>, dates: Map<String, Long>) {
        // shown maps list positions to words; checked keeps the order in which words were checked,
        // and gone is built in that order.
        val shown = ArrayList<Pair<String, Int>>()
        val checked = LinkedHashSet<String>()
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        val search = EditText(this).apply { setHint(R.string.dict_word_search_hint); isSingleLine = true }
        val checkAll = CheckBox(this)
        val empty = TextView(this).apply { setText(R.string.dict_word_search_empty) }
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice)
        val list = ListView(this).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE; this.adapter = adapter }
        val pad = (16 * resources.displayMetrics.density).toInt()
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, 0, pad, 0)
            addView(search)
            addView(checkAll)
            addView(empty)
            // The list height is fixed at 20 times 16dp, which is 320dp in pixels.
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 20))
        }
        // The positive button gets no listener at build time. Its click is set after show, because
        // a builder listener would dismiss the dialog right away, before the delete finishes.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.dict_manage_personal_title) + " · " + lang.label)
            .setView(body)
            .setPositiveButton(R.string.dict_word_delete_checked, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // remove returns false for an unchecked word, which is then added, so each tap flips one
        // word. The delete button is enabled only while something is checked.
        list.setOnItemClickListener { _, _, position, _ ->
            val word = shown[position].first
            if (!checked.remove(word)) checked.add(word)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = checked.isNotEmpty()
        }
        search.addTextChangedListener(
            PersonalWordsWatcher(shown, all, search, adapter, empty, list, dates, this, dateFormat, checked, dialog))
        checkAll.setOnCheckedChangeListener(
            DictionaryCheckListener(checked, dialog, all, this, all, dates, shown, search, adapter, empty, list, dateFormat))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // A copy, so the background loop walks a fixed list while the UI thread can still
            // change checked.
            val gone = checked.toList()
            io.execute {
                val dao = TalrotixDb.get(this).userWords()
                // Each word is deleted for this language's code only.
                for (word in gone) dao.delete(word, lang.code)
                runOnUiThread { ClearAndDismiss(checked, dialog)() }
            }
        }
        // The first fill shows every word, since the search is empty, and disables the delete
        // button, since nothing is checked yet.
        refillPersonalWords(shown, all, search, adapter, empty, list, dates, dateFormat, checked, dialog)
    }

    /** Checks or unchecks every word the search shows, then shows the list again. */
    fun toggleAll(
        checked: LinkedHashSet<String>, dialog: AlertDialog, all: List<Pair<String, Int>>,
        rows: List<Pair<String, Int>>, dates: Map<String, Long>, shown: ArrayList<Pair<String, Int>>,
        search: EditText, adapter: ArrayAdapter<String>, empty: TextView, list: ListView, dateFormat: DateFormat,
        button: CompoundButton, isChecked: Boolean,
    ) {
        // With a blank search every word is affected; otherwise only the ones shown. If "th" shows
        // "the" and "this", checking all adds just those two.
        val words = (if (search.text.isBlank()) all else shown).map { it.first }
        if (isChecked) checked.addAll(words) else checked.removeAll(words.toSet())
        // The list is refilled from rows, so shown and the check marks follow the new checked set.
        refillPersonalWords(shown, rows, search, adapter, empty, list, dates, dateFormat, checked, dialog)
    }

    /** Shows the words that contain the search text, each with its count and last use. */
    fun refillPersonalWords(
        shown: ArrayList<Pair<String, Int>>, rows: List<Pair<String, Int>>, search: EditText,
        adapter: ArrayAdapter<String>, empty: TextView, list: ListView, dates: Map<String, Long>,
        dateFormat: DateFormat, checked: LinkedHashSet<String>, dialog: AlertDialog,
    ) {
        // An empty query matches every word, since any string contains "".
        val query = search.text.toString().trim()
        shown.clear()
        // Matches keep the order of rows.
        rows.filterTo(shown) { it.first.contains(query, ignoreCase = true) }
        adapter.clear()
        // Each row reads word, count and formatted date, joined by " · ". The date part is left
        // out when the word has no entry in dates.
        adapter.addAll(shown.map { (word, count) ->
            "$word  ·  $count" + (dates[word]?.let { "  ·  " + dateFormat.format(Date(it)) } ?: "")
        })
        // ListView checks are tied to positions, which change with each filter, so they are set
        // again from checked for every shown row.
        for (i in shown.indices) list.setItemChecked(i, shown[i].first in checked)
        empty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        list.visibility = if (shown.isEmpty()) View.GONE else View.VISIBLE
        // The ?. leaves things as they are when the dialog has no positive button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = checked.isNotEmpty()
    }
}
