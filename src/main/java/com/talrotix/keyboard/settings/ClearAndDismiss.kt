package com.talrotix.keyboard.settings

import androidx.appcompat.app.AlertDialog

import java.util.LinkedHashSet

/** Forgets the checked words and closes the dialog. */
internal class ClearAndDismiss(
    private val checked: LinkedHashSet<String>,
    private val dialog: AlertDialog,
) : () -> Unit {
    override fun invoke() {
        // Cleared first, so the set is already empty when the dialog is dismissed.
        checked.clear()
        dialog.dismiss()
    }
}
