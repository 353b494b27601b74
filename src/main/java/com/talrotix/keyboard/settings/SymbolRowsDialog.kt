package com.talrotix.keyboard.settings

import android.content.Context
import android.content.SharedPreferences
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.talrotix.keyboard.R
import com.talrotix.keyboard.layout.SymbolRows

/** Edits the rows of symbol page 1 or 2, stored as text under [key], one row a line. */
object SymbolRowsDialog {

    fun key(page: Int) = "pref_symbol_rows_$page"

    /** The page's stored rows, or what the page shows when none are stored. */
    fun summary(context: Context, prefs: SharedPreferences, page: Int): CharSequence? {
        val lines = SymbolRows.lines(prefs.getString(key(page), null) ?: "")
        return when {
            lines.isEmpty() -> context.getString(R.string.symbol_rows_default)
            SymbolRows.firstProblem(lines) != null -> context.getString(R.string.symbol_rows_unreadable)
            else -> context.getString(R.string.symbol_rows_edited, lines.joinToString("\n"))
        }
    }

    /** Opens the editor; a valid text is stored and [onSaved] runs, a bad one shows its problem. */
    fun show(context: Context, prefs: SharedPreferences, page: Int, title: CharSequence?, onSaved: () -> Unit) {
        val edit = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            minLines = SymbolRows.ROWS
            gravity = Gravity.TOP
            setText(prefs.getString(key(page), ""))
        }
        val dialog = AlertDialog.Builder(context).setTitle(title).setMessage(R.string.symbol_rows_help)
            .setView(edit)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // Replaces the button's listener so that a bad text keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val lines = SymbolRows.lines(edit.text.toString())
            val problem = SymbolRows.firstProblem(lines)
            if (problem != null) {
                edit.error = message(context, problem.first, problem.second)
                return@setOnClickListener
            }
            prefs.edit().apply {
                if (lines.isEmpty()) remove(key(page)) else putString(key(page), lines.joinToString("\n"))
            }.apply()
            onSaved()
            dialog.dismiss()
        }
    }

    private fun message(context: Context, row: Int, found: SymbolRows.Found): String = when (found.problem) {
        SymbolRows.Problem.LETTER -> context.getString(R.string.symbol_rows_letter, row + 1, found.key)
        SymbolRows.Problem.TOO_LONG -> context.getString(R.string.symbol_rows_too_long, row + 1, found.key)
        SymbolRows.Problem.TOO_MANY -> context.getString(R.string.symbol_rows_too_many, row + 1)
        SymbolRows.Problem.TOO_MANY_ROWS -> context.getString(R.string.symbol_rows_too_many_rows, SymbolRows.ROWS)
    }
}
