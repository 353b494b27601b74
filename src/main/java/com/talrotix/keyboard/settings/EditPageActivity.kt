/*
 * Shows the stored edit page as a grid of buttons laid out like the keyboard, and lets the user
 * add, change, delete and move keys through a dialog. The page is read from the "pref_edit_page"
 * preference each time it is needed. Every edit goes through save, which writes the result and
 * then calls render to rebuild the grid. So the grid always shows what is stored, and each dialog
 * works on the snapshot of the page taken when it opened.
 */
package com.talrotix.keyboard.settings

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.talrotix.keyboard.R
import com.talrotix.keyboard.keys.ChordLabels
import com.talrotix.keyboard.keys.EditPage

/**
 * Edits the custom edit page as a grid replica, tap-to-edit.
 */
class EditPageActivity : AppCompatActivity() {

    /**
     * Filled by render. It is assigned in onCreate before the first render call, so render must
     * not run earlier.
     */
    private lateinit var grid: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Converts 16 dp to pixels. For example, a density of 2.0 gives 32 px.
        val pad = (16 * resources.displayMetrics.density).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        root.addView(TextView(this).apply {
            text = getString(R.string.edit_page_hint)
            setPadding(0, 0, 0, pad)
        })

        grid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(grid)

        root.addView(Button(this).apply {
            text = getString(R.string.edit_page_reset)
            setOnClickListener {
                // Confirming saves EditPage.DEFAULT, which save turns into removing the preference
                // rather than writing it.
                AlertDialog.Builder(this@EditPageActivity)
                    .setMessage(R.string.edit_page_reset_confirm)
                    .setPositiveButton(android.R.string.ok) { _, _ -> save(EditPage.DEFAULT) }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        })

        // The ScrollView lets a tall grid plus the reset button scroll on small screens.
        setContentView(ScrollView(this).apply { addView(root) })
        render()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(this)

    /**
     * With no stored value, null is passed to EditPage.parse.
     */
    private fun page(): EditPage = EditPage.parse(prefs().getString("pref_edit_page", null))

    private fun save(page: EditPage) {
        prefs().edit {
            // A page equal to the default is stored as an absent key, so only pages that differ
            // are serialized.
            if (page == EditPage.DEFAULT) remove("pref_edit_page") else putString("pref_edit_page", page.serialize())
        }
        render()
    }

    private fun render() {
        // Clearing first stops repeated renders from stacking duplicate rows.
        grid.removeAllViews()
        val page = page()
        page.rows.forEachIndexed { r, row ->
            val rowView = rowView()
            // r and c are captured for each button, so a tap opens the editor on exactly that
            // cell.
            row.forEachIndexed { c, shortcut ->
                rowView.addView(keyButton(ChordLabels.of(shortcut)) { showEditor(r, c) })
            }
            // A row that is not full carries an "add" cell after its shortcuts.
            if (row.size < EditPage.MAX_KEYS) {
                rowView.addView(keyButton("+") { showEditor(r, null) })
            }
            grid.addView(rowView)
        }
        // The add-row button passes page.rows.size, one past the last row. With 3 rows it asks
        // withAdded for row 3.
        if (page.rows.size < EditPage.MAX_ROWS) {
            grid.addView(Button(this).apply {
                text = getString(R.string.edit_page_add_row)
                isAllCaps = false
                setOnClickListener { showEditor(page.rows.size, null) }
            })
        }
        // The system bar is not editable; it is shown disabled for orientation.
        val bar = rowView()
        // These labels are fixed. Each button gets an empty handler and is disabled.
        listOf("ABC", "?123", "␣", "⌫", "⏎").forEach { label ->
            bar.addView(keyButton(label) {}.apply { isEnabled = false })
        }
        grid.addView(bar)
    }

    private fun rowView(): LinearLayout =
        LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }

    private fun keyButton(label: String, onTap: () -> Unit): Button = Button(this).apply {
        text = label
        isAllCaps = false
        // A width of 0 with weight 1 splits the row equally. Four keys plus "+" each take a fifth.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        setOnClickListener { onTap() }
    }

    /** Opens the editor for a cell. `col == null` appends a key to the row instead. */
    private fun showEditor(row: Int, col: Int?) {
        val pad = (16 * resources.displayMetrics.density).toInt()
        val page = page()
        // This is null when appending or when the cell is out of range, so decode receives null
        // for a new key.
        val current = col?.let { page.rows.getOrNull(row)?.getOrNull(it) }

        val kinds = ShortcutKinds.editPage
        val (kind, text) = ShortcutKinds.decode(current)
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                kinds.map { getString(ShortcutKinds.labelRes(it)) },
            )
            // If the decoded kind is not in the edit-page list, indexOf gives -1, and this falls
            // back to the first entry.
            setSelection(kinds.indexOf(kind).coerceAtLeast(0))
        }
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setText(text)
            // Sets the field's visibility and hint for the decoded kind before any spinner
            // callback runs.
            showFieldFor(this, kind)
        }
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                showFieldFor(input, kinds[pos])
                // Clears an error left over from the previous kind.
                input.error = null
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        body.addView(spinner)
        body.addView(input)

        val dialog = AlertDialog.Builder(this)
            .setTitle(if (col == null) R.string.edit_page_add_key else R.string.edit_page_change_key)
            .setView(body)
            .setPositiveButton(android.R.string.ok, null) // wired below so validation can keep it open
            .setNegativeButton(android.R.string.cancel, null)
            .apply {
                if (col != null) {
                    // Deletes from the snapshot taken when the dialog opened, then re-renders.
                    setNeutralButton(R.string.edit_page_delete) { _, _ ->
                        save(page.without(row, col))
                    }
                }
            }
            .create()

        // Only existing keys can move: -1 shifts left and 1 shifts right, then the dialog closes.
        if (col != null) {
            // Move buttons share one row below the field.
            val move = rowView()
            move.addView(keyButton(getString(R.string.edit_page_move_left)) {
                save(page.moved(row, col, -1)); dialog.dismiss()
            })
            move.addView(keyButton(getString(R.string.edit_page_move_right)) {
                save(page.moved(row, col, 1)); dialog.dismiss()
            })
            body.addView(move)
        }

        dialog.show()
        // The positive button exists only after show(). Replacing its listener removes the
        // automatic dismiss, so a validation error keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val chosen = kinds[spinner.selectedItemPosition]
            val shortcut = ShortcutKinds.encode(chosen, input.text.toString())
            // The null cases are checked before EditPage.problem, so problem only ever sees a
            // non-null shortcut. A null CtrlKey gets its own message.
            val error = when {
                // A Ctrl key that encodes to nothing cannot be sent.
                shortcut == null && chosen == ShortcutKind.CtrlKey -> R.string.combo_key_unsendable
                shortcut == null -> R.string.edit_page_text_hint
                EditPage.problem(shortcut) == EditPage.Problem.LETTER -> R.string.edit_page_letter
                EditPage.problem(shortcut) != null -> R.string.edit_page_text_hint
                else -> null
            }
            if (shortcut == null || error != null) {
                // Show it where the value lives, not as a popup over the dialog.
                input.error = getString(error ?: R.string.edit_page_text_hint)
                return@setOnClickListener
            }
            (if (col == null) page.withAdded(row, shortcut) else page.withKey(row, col, shortcut))?.let { save(it) }
            dialog.dismiss()
        }
    }

    /** The value field only exists for the kinds that carry one. */
    private fun showFieldFor(input: EditText, kind: ShortcutKind) {
        // GONE removes the field from the layout, so kinds without a value leave no empty space.
        input.visibility = if (ShortcutKinds.usesField(kind)) View.VISIBLE else View.GONE
        input.hint = getString(ShortcutKinds.hintRes(kind, R.string.edit_page_text_hint))
    }
}
