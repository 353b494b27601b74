package com.talrotix.keyboard.ime

import android.inputmethodservice.InputMethodService
import android.os.SystemClock
import android.view.KeyEvent
import android.view.inputmethod.ExtractedTextRequest

/** Every text read and write of the keyboard, on the service's current input connection.
 *  Reads give null when there is no connection or the field won't answer. */
class InputConnectionHelper(private val service: InputMethodService) {

    private val ic get() = service.currentInputConnection

    fun textBeforeCursor(n: Int): CharSequence? = ic?.getTextBeforeCursor(n, 0)

    fun textAfterCursor(n: Int): CharSequence? = ic?.getTextAfterCursor(n, 0)

    fun selectedText(): CharSequence? = ic?.getSelectedText(0)

    /** The live selection (start, end), start first. */
    fun liveSelection(): Pair<Int, Int>? {
        val et = ic?.getExtractedText(ExtractedTextRequest(), 0) ?: return null
        if (et.selectionStart < 0 || et.selectionEnd < 0) return null
        val a = et.startOffset + et.selectionStart
        val b = et.startOffset + et.selectionEnd
        return minOf(a, b) to maxOf(a, b)
    }

    fun deleteBeforeCursor(n: Int) {
        ic?.deleteSurroundingText(n, 0)
    }

    /** Deletes the selection; the count deleted, 0 when the field did not change. */
    fun deleteLiveSelection(): Int {
        val c = ic ?: return 0
        val length = c.getSelectedText(0)?.length ?: liveSelection()?.let { it.second - it.first } ?: 0
        if (length == 0) return 0
        return if (c.commitText("", 1)) length else 0
    }

    fun replaceBeforeCursor(n: Int, text: String) {
        val c = ic ?: return
        c.beginBatchEdit()
        c.deleteSurroundingText(n, 0)
        c.commitText(text, 1)
        c.endBatchEdit()
    }

    /** Replaces [back] chars before and [ahead] after the caret; the caret stays between [head] and [tail]. */
    fun replaceAroundCursor(back: Int, ahead: Int, head: String, tail: String) {
        val c = ic ?: return
        c.beginBatchEdit()
        c.deleteSurroundingText(back, ahead)
        c.commitText(head, 1)
        if (tail.isNotEmpty()) c.commitText(tail, 0)
        c.endBatchEdit()
    }

    /** Writes [text] over the selection starting at [start] and leaves it selected. */
    fun replaceSelection(start: Int, text: String) {
        val c = ic ?: return
        c.beginBatchEdit()
        c.commitText(text, 1)
        c.setSelection(start, start + text.length)
        c.endBatchEdit()
    }

    fun setSelection(start: Int, end: Int) {
        ic?.setSelection(start, end)
    }

    fun commitText(text: String) {
        ic?.commitText(text, 1)
    }

    fun sendKey(keyCode: Int, metaState: Int) {
        val c = ic ?: return
        val now = SystemClock.uptimeMillis()
        // A field extends its selection only while a Shift key is down, so shift is pressed round the key.
        val shift = metaState and KeyEvent.META_SHIFT_ON != 0
        if (shift) c.sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, metaState))
        c.sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState))
        c.sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, metaState))
        if (shift) c.sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0))
    }

    fun performContextMenuAction(id: Int) {
        ic?.performContextMenuAction(id)
    }
}
