package com.talrotix.keyboard.ime

import android.os.SystemClock
import android.util.Log
import com.talrotix.keyboard.engine.DecodeTrace
import com.talrotix.keyboard.engine.models.InputToken
import com.talrotix.keyboard.engine.models.SwipeToken
import com.talrotix.keyboard.engine.models.TapToken
import com.talrotix.keyboard.keys.ShiftState
import com.talrotix.keyboard.layout.Key
import com.talrotix.keyboard.layout.KeyType
import com.talrotix.keyboard.settings.KeyboardHeights
import com.talrotix.keyboard.ui.EmojiRecents
import com.talrotix.keyboard.ui.EmojiSearch
import com.talrotix.keyboard.ui.EmojiSearchView
import com.talrotix.keyboard.ui.KeyboardTheme

/**
 * Emoji search mode: an inline search strip in place of the full emoji picker.
 *
 * While the mode is open, tapped and swiped [InputToken]s also feed the query, and words the
 * engine decodes from a swipe arrive through [onDecoded]. Results are recomputed whenever the
 * query changes.
 */
internal class EmojiSearchMode(private val ime: TalrotixIME) {

    var active: Boolean = false
        private set

    private val query = EmojiQuery()
    private var results: List<String> = emptyList()
    private var view: EmojiSearchView? = null

    /** A pending end of the decoded word (swipe/autospace), cancellable by any key. */
    private var wordEndPending = false
    /**
     * Fires on the main handler after the autospace wait. It rechecks the mode because the search
     * may have closed, or the word may already have ended, since the callback was posted.
     */
    private val wordEnd = Runnable {
        wordEndPending = false
        if (active && query.inWord) {
            DecodeTrace.log { "  emoji search word end" }
            // Ending the word reuses the space key's path, so the gesture in hand is dropped and
            // the query gets its separator.
            space()
        }
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    fun reset() {
        // Only drops the view reference without hiding it. The next open builds a fresh view.
        cancelWordEnd()
        active = false
        view = null
        query.clear()
    }

    fun open(src: String) {
        // Opening twice is a no-op, so the query and results of an open search survive.
        if (active) return
        val host = ime.containerView ?: return
        // One mode at a time: close the clipboard strip and the full picker first.
        ime.clips.close("search")
        ime.views.closeEmojiPicker()
        ime.autospace.cancel()
        ime.commit.finalizePendingWord()

        // The view is built once and kept across close, so later opens reuse it.
        val v = view ?: try {
            EmojiSearchView(
                ime,
                ime.views.dpToPx(52f),
                { e, rank -> pick(e, rank) },
                { close("x") },
            ).also { view = it }
        } catch (e: RuntimeException) {
            Log.w("TalrotixIME", "emoji search unavailable", e)
            // The mode stays closed when the view can't be built.
            return
        }
        v.theme = KeyboardTheme.resolve(
            ime, ime.config.themeMode, ime.config.themeColor, ime.config.themeBrightness,
        )
        v.overBackdrop = ime.views.backdrop.bitmap != null
        host.showEmojiSearch(v, ime.views.dpToPx(KeyboardHeights.emojiSearchDp(ime.config.suggestionBarDp)))
        // Set before refresh so the first results, the recents strip for the empty query, belong
        // to the open mode.
        active = true
        query.clear()
        DecodeTrace.log { "  emoji search open src=$src recents=${ime.learner.emojiUses.size}" }
        refresh()
    }

    fun close(why: String) {
        if (!active) return
        // Stops a queued word end from calling space() after the mode has closed.
        cancelWordEnd()
        active = false
        query.clear()
        // Drops the in-hand gesture so it doesn't outlive the search.
        ime.composer?.clear()
        ime.containerView?.hideEmojiSearch(view)
        DecodeTrace.log { "  emoji search close why=$why" }
    }

    /** Opens the search when closed, closes it otherwise. */
    fun toggle(src: String) {
        if (active) close("action") else open(src)
    }

    // ── Driving the mode from the decoded word ──────────────────────────────

    fun onToken(token: InputToken) {
        // Any new token retires a pending word end, so a swipe followed quickly by more input
        // stays one word.
        cancelWordEnd()
        val composer = ime.composer
        when (token) {
            is TapToken -> {
                val key = tapLetter(token)
                if (composer == null) query.typed(key) else query.tapped(key)
                composer?.onToken(token)
                refresh()
            }
            is SwipeToken -> {
                // Without a composer the swipe can't be decoded, so the query is left as it is.
                composer ?: return
                // No refresh here. Results update when the decoded word arrives through onDecoded.
                query.beginSwipe()
                composer.onToken(token)
            }
        }
        // One-shot shift is consumed by the first committed letter.
        if (ime.shift.state == ShiftState.State.SHIFT) {
            ime.shift.onLetterCommitted()
            ime.keyboardView?.setShiftUppercase(ime.shift.isShifted)
        }
    }

    /** The tapped letter under the active shift state — so Shift+E searches "E", not "e". */
    private fun tapLetter(token: TapToken): String =
        ime.shift.apply(ime.boardAlphabet.charOf(token.code)).toString()

    /** The engine decoded [word] for the current (swipe) gesture. */
    fun onDecoded(word: String?) {
        // A gesture that decodes to nothing leaves the query, results and timer untouched.
        word ?: return
        query.decoded(word)
        refresh()
        armWordEnd()
    }

    /** Independent autospace window: after a swiped word, the word ends on its own once the
     *  autospace delay passes without further input. */
    private fun armWordEnd() {
        val composer = ime.composer ?: return
        // The word ends on its own only mid-word, after a swipe, with no finger down, with
        // autospace on and wordEndsOnSpace off.
        if (!query.inWord || !composer.hasSwipeToken() || ime.engine.hasActivePointers()
            || !ime.config.autospace || ime.config.wordEndsOnSpace
        ) return
        // Keeps at most one word end queued.
        cancelWordEnd()
        wordEndPending = true
        ime.mainHandler.postDelayed(
            wordEnd, autospaceWait(ime.config.autospaceDelayMs, composer.lastTokenEnd, SystemClock.uptimeMillis()),
        )
    }

    fun cancelWordEnd() {
        if (wordEndPending) {
            ime.mainHandler.removeCallbacks(wordEnd)
            wordEndPending = false
        }
    }

    // ── Keys ─────────────────────────────────────────────────────────────────

    /** Route a tapped key while searching. Letters and digits type into the query; other
     *  symbols are swallowed. Returns false for keys the mode doesn't handle. */
    fun onKeyTap(key: Key): Boolean {
        if (!active) return false
        when (key.type) {
            // A non-alphanumeric character is swallowed: nothing is typed, but the key still
            // counts as handled.
            KeyType.CHAR -> if (key.output.codePoints().allMatch(Character::isLetterOrDigit)) type(key.output)
            KeyType.SPACE -> space()
            KeyType.BACKSPACE -> delete()
            KeyType.ENTER -> {
                // With no results, Enter only closes the search.
                results.firstOrNull()?.let { pick(it, 0) }
                close("enter")
            }
            KeyType.EMOJI -> {
                close("emoji")
                ime.views.openEmojiPicker()
            }
            else -> return false
        }
        return true
    }

    /** An alternate chosen while searching: the picker alternate switches to the full picker,
     *  letters and digits type into the query, anything else is swallowed. */
    fun onAlternate(text: String): Boolean {
        // While active, every alternate is consumed, including ones that type nothing.
        if (!active) return false
        if (text == "☺") {
            close("emoji")
            ime.views.openEmojiPicker()
        } else if (text.codePoints().allMatch(Character::isLetterOrDigit)) {
            type(text)
        }
        return true
    }

    fun delete() {
        endWordInHand()
        // Refreshes only when backspace removed something.
        if (query.backspace()) refresh()
    }

    fun space() {
        endWordInHand()
        query.space()
        refresh()
    }

    private fun type(s: String) {
        endWordInHand()
        query.typed(s)
        refresh()
    }

    /** Retire the pending word-end and drop the in-hand gesture. The *query* is left alone. */
    private fun endWordInHand() {
        cancelWordEnd()
        ime.composer?.clear()
    }

    private fun pick(e: String, rank: Int) {
        DecodeTrace.log { "  emoji search pick ch=$e rank=$rank" }
        ime.learner.recordEmojiUse(e)
        ime.commitTracked(e)
    }

    // ── Results ──────────────────────────────────────────────────────────────

    private fun refresh() {
        // Without a view, results keep their previous value.
        val v = view ?: return
        val assets = ime.views.emojiAssets
        val recents = ime.learner.emojiUses.values
        // The preferred skin tone for the emoji shown.
        val tone = ime.config.emojiTone
        results = if (query.text.isBlank()) {
            // Empty query: the drawable recents, then the start of the catalog.
            EmojiRecents.strip(
                EmojiRecents.ordered(recents).filter { assets.canDraw(it) },
                assets.catalog.entries.take(48).map { assets.shown(it, tone) },
            )
        } else {
            // English names are always searched. distinct avoids searching them twice when English
            // is already enabled.
            val languages = (ime.config.enabledLanguages + ENGLISH).distinct()
            val names = languages.map { assets.words(it) }
            EmojiSearch.rank(query.text, assets.catalog.entries, names, recents.associate { it.emoji to it.count }) {
                assets.shown(it, tone)
            }.map { assets.shown(it, tone) }
        }
        v.show(query.text, results)

        // In a private field, log only the query's length, never its letters.
        if (query.text.isNotBlank()) {
            // A three-letter query logs as "<3>".
            val logged = if (ime.editorState.privateMode) "<${query.text.length}>" else query.text
            DecodeTrace.log { "  emoji search query=$logged results=${results.size}" }
        }
    }

    private companion object {
        const val ENGLISH = "en"
    }
}
