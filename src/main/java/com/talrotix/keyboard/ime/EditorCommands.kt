package com.talrotix.keyboard.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.SystemClock
import android.text.format.DateFormat
import androidx.preference.PreferenceManager
import com.talrotix.keyboard.R
import com.talrotix.keyboard.engine.DecodeTrace
import com.talrotix.keyboard.keys.ActionRow
import com.talrotix.keyboard.keys.EditorAction
import com.talrotix.keyboard.keys.KeyCombo
import com.talrotix.keyboard.keys.SelectMode
import com.talrotix.keyboard.keys.SpecialKeys
import com.talrotix.keyboard.keys.WordCase
import com.talrotix.keyboard.settings.ActionLabels
import com.talrotix.keyboard.settings.NowFormat
import com.talrotix.keyboard.settings.SettingsActivity
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date

/**
 * The action keys: everything the top bar and the More menu send, and
 * the special keys (ctrl, arrows, enter). These are the keys that do
 * not insert text — they translate into KeyEvents, editor context menu
 * commands, or keymap key combos as appropriate.
 */
class EditorCommands(private val ime: TalrotixIME) {

  /**
   * Selection mode. While it is lit, SelectMode.withShift adds shift
   * to what performIfAction sends, so arrow keys extend the selection;
   * tapping the key again parks it.
   *
   * Cleared after the actions SelectMode.clearsAfter names and after
   * pasteText. Every transition lights the keyboard and logs.
   */
  var selecting: Boolean = false
    set(on) {
      // Setting the same value again does not relight the key or log.
      if (field == on) return
      field = on
      ime.keyboardView?.setSelectLit(on)
      DecodeTrace.log { "  select=$on" }
    }
  /** One-shot ctrl: the next printable key becomes a combo. Cleared by
   * consumeCtrl whether or not the key had a combo. */
  var ctrlPending = false

  /** This field's action rows, for the shortcuts. The taps that carry
   * an index resolve here, by index. */
  var barActions: List<EditorAction> = emptyList()
  var menuActions: List<EditorAction> = emptyList()

  /** Tracks navigation keys pressed again at the line edge. */
  private val lineEdges = LineEdgeRepeat()

  /** Any key that LineEdgeRepeat.edgeOf does not recognize clears the
   * line edge repeat. */
  fun onKeyDown(output: String) {
    // Edge keys leave the repeat state alone. Any other key resets it, so "again" means nothing
    // else came in between.
    if (LineEdgeRepeat.edgeOf(output) == null) lineEdges.clear()
  }

  fun onUserMove(now: Long) = lineEdges.onUserMove(now)

  fun clearLineEdge() = lineEdges.clear()

  private fun stepPastLineEdge(edge: EditorAction) {
    // A pending ctrl belongs to the key itself. Stepping here would spend it on the step through
    // sendSpecialKey.
    if (ctrlPending) return
    // Sixteen characters each side are enough to see the nearby line break. A failed read counts
    // as no text.
    val step = LineEdgeRepeat.stepPast(
      edge, ime.ich.textBeforeCursor(WORD_STEP_LOOK_CHARS) ?: "", ime.ich.textAfterCursor(WORD_STEP_LOOK_CHARS) ?: "",
    )
    DecodeTrace.log { "  line edge again edge=${edge.name} step=${step.name}" }
    val combo =
      if (selecting) KeyCombo.parse(SelectMode.withShift(step.output)) else null
    if (combo != null) sendKeyCombo(combo) else sendSpecialKey(step)
  }

  /** Runs a 2-tap shortcut against this field and posts its notice. */
  fun performShortcut(action: EditorAction?) {
    action ?: return
    // The state is captured before the action runs, so ActionRow.notice sees the values from
    // before the tap.
    val notice = ActionRow.notice(action, shortcutState())
    performIfAction(action.output)
    // A null notice, or one with no label, shows nothing.
    noticeText(notice ?: return)?.let { showSpacebarNotice(it) }
  }

  /**
   * An index outside the row resolves to null and does nothing, with no notice.
   */
  fun performBarAction(index: Int) = performShortcut(barActions.getOrNull(index))

  fun performMenuAction(index: Int) = performShortcut(menuActions.getOrNull(index))

  /** What the toggle rows would read right now, for the notices. Built
   * at tap time from the settings. */
  private fun shortcutState(): ActionRow.KeyboardState {
    val prefs = PreferenceManager.getDefaultSharedPreferences(ime)
    return ActionRow.KeyboardState(
      autospace = ime.config.autospace,
      languages = ime.config.enabledLanguages,
      language = ime.config.language,
      layoutMode = prefs.getString("pref_layout_mode", "full") ?: "full",
      oneHandedSide = prefs.getString("pref_layout_mode_one_handed", null),
      nextWord = ime.config.nextWord,
      recentWords = ime.config.recentWords,
      numberRow = ime.config.numberRow,
      tidySpaces = ime.config.tidySpaces,
      typingSpeed = ime.config.typingSpeed,
      peckMode = ime.config.peckMode,
      ctrl = ctrlPending,
      selecting = selecting,
    )
  }

  /** The text a shortcut's notice shows: "Sent Ctrl+C", "Next word on".
   * Null means no label resolved for what was tapped, which posts
   * nothing rather than a message missing its words. */
  private fun noticeText(notice: ActionRow.Notice): String? = when (notice) {
    is ActionRow.Notice.Sent ->
      ActionLabels.noticeRes(notice.action)?.let(ime::getString)
    is ActionRow.Notice.Autospace ->
      ime.getString(if (notice.on) R.string.notice_autospace_on else R.string.notice_autospace_off)
    is ActionRow.Notice.Toggle ->
      ActionLabels.toggleNameRes(notice.action)?.let {
        ime.getString(if (notice.on) R.string.notice_toggle_on else R.string.notice_toggle_off, ime.getString(it))
      }
    is ActionRow.Notice.Language ->
      entryFor(R.array.language_values, R.array.language_entries, notice.code)
    is ActionRow.Notice.Layout ->
      entryFor(R.array.layout_mode_values, R.array.layout_mode_entries, notice.mode)
    is ActionRow.Notice.Combo -> notice.label
  }

  /** The language notice for a switch made elsewhere, which knows only
   * the code. */
  fun showLanguageNotice(code: String) {
    noticeText(ActionRow.Notice.Language(code))?.let(::showSpacebarNotice)
  }

  /** What the layers page's plain keys say, with the same proviso:
   * null when this key has no notice. */
  fun pageKeyNoticeText(output: String): String? =
    ActionRow.pageKeyNotice(output, shortcutState())?.let(::noticeText)

  private fun entryFor(valuesRes: Int, entriesRes: Int, value: String): String {
    val values = ime.resources.getStringArray(valuesRes)
    val entries = ime.resources.getStringArray(entriesRes)
    // A value missing from the values array gives indexOf -1. getOrNull(-1) is null, so the raw
    // code is shown: an unlisted "xx" reads "xx".
    return entries.getOrNull(values.indexOf(value)) ?: value
  }

  internal fun showSpacebarNotice(text: String) {
    // Cancel the pending clear first. A second notice within 1500 ms then gets its full time
    // instead of vanishing on the first one's timer.
    ime.mainHandler.removeCallbacks(spacebarNoticeRunnable)
    ime.keyboardView?.setSpacebarNotice(text)
    ime.mainHandler.postDelayed(spacebarNoticeRunnable, SPACEBAR_NOTICE_MS)
  }

  fun clearSpacebarNotice() {
    ime.mainHandler.removeCallbacks(spacebarNoticeRunnable)
    ime.keyboardView?.setSpacebarNotice(null)
  }

  private val spacebarNoticeRunnable = Runnable {
    ime.keyboardView?.setSpacebarNotice(null)
  }

  fun performIfAction(text: String): Boolean {
    val edge = LineEdgeRepeat.edgeOf(text)
    // When press reports the same line-edge key again, the step past the edge goes out first, and
    // the key itself is still handled below. This check runs ahead of the select branch, so
    // selecting does not skip it.
    if (lineEdges.press(edge, SystemClock.uptimeMillis()) && edge != null) {
      stepPastLineEdge(edge)
    }
    // Selection first: a key in select mode extends the selection
    // instead of moving the caret.
    if (selecting) {
      // Only a text that withShift actually changed counts as a selection key. Anything it leaves
      // alone falls through to the normal paths below.
      SelectMode.withShift(text).takeIf { it != text }?.let { KeyCombo.parse(it) }?.let {
        sendKeyCombo(it)
        return true
      }
    }
    // Combo-spec strings go straight to the editor's keymap.
    KeyCombo.parse(text)?.let {
      sendKeyCombo(it)
      return true
    }
    // A text that is neither a combo spec nor an action returns isUnknownAction's verdict, not a
    // plain false.
    val action = EditorAction.of(text) ?: return EditorAction.isUnknownAction(text)
    SpecialKeys.comboFor(action)?.let {
      sendKeyCombo(it)
      // After a combo the selection may land anywhere, so the ledger accepts any next position and
      // the commit marks are dropped.
      ime.selectionLedger.expectAny(SystemClock.uptimeMillis())
      ime.forgetCommitMarks()
      return true
    }
    // Only the clipboard and select-all actions go through the field's
    // context menu; everything else is handled here.
    val viaMenu: Int? = when (action) {
      EditorAction.PASTE -> android.R.id.paste
      EditorAction.COPY -> android.R.id.copy
      EditorAction.CUT -> android.R.id.cut
      EditorAction.SELECT_ALL -> android.R.id.selectAll
      EditorAction.UNDO, EditorAction.REDO, EditorAction.RETYPE, EditorAction.EXPANDIFY,
      EditorAction.SETTINGS, EditorAction.NEXT_LANGUAGE, EditorAction.TOGGLE_AUTOSPACE,
      EditorAction.ONE_HANDED, EditorAction.DATE, EditorAction.TIME, EditorAction.STAMP,
      EditorAction.ENTER, EditorAction.COPY_LINE, EditorAction.CLEAN_LINKS,
      EditorAction.CUT_LINE_AFTER, EditorAction.CUT_LINE_BEFORE,
      EditorAction.TOGGLE_NEXT_WORD, EditorAction.TOGGLE_RECENT_WORDS,
      EditorAction.TOGGLE_NUMBER_ROW, EditorAction.TOGGLE_TIDY_SPACES,
      EditorAction.TOGGLE_TYPING_SPEED, EditorAction.TOGGLE_PECK_MODE,
      EditorAction.TAB, EditorAction.ESCAPE, EditorAction.FORWARD_DELETE,
      EditorAction.HOME, EditorAction.END,
      EditorAction.ARROW_UP, EditorAction.ARROW_DOWN,
      EditorAction.ARROW_LEFT, EditorAction.ARROW_RIGHT,
      EditorAction.PAGE_UP, EditorAction.PAGE_DOWN,
      EditorAction.BACKSPACE, EditorAction.CTRL_NEXT,
      EditorAction.CASE_LOWER, EditorAction.CASE_TITLE, EditorAction.CASE_UPPER,
      EditorAction.DICTATE, EditorAction.EMOJI_SEARCH, EditorAction.EDIT_PAGE,
      EditorAction.SELECT_MODE, EditorAction.CLIPS -> null
    }
    if (viaMenu == null) {
      performLocalAction(action)
      return true
    }
    // A cleaned paste replaces the menu paste entirely. pasteText finalizes the word and leaves
    // select mode itself.
    if (action == EditorAction.PASTE && pasteCleaned()) return true
    // Commit the pending word where it was typed before the field changes under it.
    ime.commit.finalizePendingWord()

    ime.ich.performContextMenuAction(viaMenu)
    ime.selectionLedger.expectAny(SystemClock.uptimeMillis())
    // The field's text just changed without passing through the keyboard,
    // so earlier commit marks no longer describe it.
    ime.forgetCommitMarks()
    // Only the actions SelectMode.clearsAfter names leave select mode. Other menu actions keep it
    // lit.
    if (SelectMode.clearsAfter(action)) selecting = false
    return true
  }

  private fun performLocalAction(action: EditorAction) {
    when (action) {
      EditorAction.RETYPE -> ime.edits.retypeCurrentWord()
      EditorAction.EXPANDIFY -> ime.expansions.expandifyAtCursor()
      EditorAction.SETTINGS -> openSettings()
      EditorAction.NEXT_LANGUAGE -> cycleLanguage()
      EditorAction.TOGGLE_AUTOSPACE -> toggleAutospace()
      EditorAction.ONE_HANDED -> toggleOneHanded()
      EditorAction.DATE -> insertNow(EditorAction.DATE)
      EditorAction.TIME -> insertNow(EditorAction.TIME)
      EditorAction.STAMP -> insertNow(EditorAction.STAMP)
      EditorAction.ENTER -> ime.onEnter()
      EditorAction.COPY_LINE -> copyLine()
      EditorAction.CLEAN_LINKS -> cleanLinks()
      EditorAction.CUT_LINE_AFTER -> cutLine(true)
      EditorAction.CUT_LINE_BEFORE -> cutLine(false)
      EditorAction.TOGGLE_NEXT_WORD -> togglePref("pref_next_word", !ime.config.nextWord)
      EditorAction.TOGGLE_RECENT_WORDS ->
        togglePref("pref_recent_words", !ime.config.recentWords)
      EditorAction.TOGGLE_NUMBER_ROW -> togglePref("pref_number_row", !ime.config.numberRow)
      EditorAction.TOGGLE_TIDY_SPACES ->
        togglePref("pref_tidy_spaces", !ime.config.tidySpaces)
      EditorAction.TOGGLE_TYPING_SPEED ->
        togglePref("pref_typing_speed", !ime.config.typingSpeed)
      EditorAction.TOGGLE_PECK_MODE -> togglePeckMode()
      EditorAction.TAB, EditorAction.ESCAPE, EditorAction.FORWARD_DELETE,
      EditorAction.HOME, EditorAction.END,
      EditorAction.ARROW_UP, EditorAction.ARROW_DOWN,
      EditorAction.ARROW_LEFT, EditorAction.ARROW_RIGHT,
      EditorAction.PAGE_UP, EditorAction.PAGE_DOWN -> sendSpecialKey(action)
      EditorAction.BACKSPACE -> ime.backspace.onKey()
      EditorAction.CTRL_NEXT -> {
        ctrlPending = !ctrlPending
        DecodeTrace.log { "  ctrl pending=$ctrlPending" }
      }
      EditorAction.CASE_LOWER -> ime.edits.recaseWordInHand(WordCase.LOWER)
      EditorAction.CASE_TITLE -> ime.edits.recaseWordInHand(WordCase.TITLE)
      EditorAction.CASE_UPPER -> ime.edits.recaseWordInHand(WordCase.UPPER)
      EditorAction.DICTATE -> startDictation()
      EditorAction.EMOJI_SEARCH -> ime.emojiSearch.toggle("action")
      EditorAction.EDIT_PAGE -> ime.toggleEditPage()
      EditorAction.SELECT_MODE -> selecting = !selecting
      EditorAction.CLIPS -> ime.clips.toggle("action")
      else -> {}
    }
  }

  /**
   * Cycle the enabled languages one step from the current code. Does
   * nothing when there is no next language.
   */
  private fun cycleLanguage() {
    val next = ActionRow.nextLanguage(ime.config.enabledLanguages, ime.config.language)
      ?: return
    ime.views.vibrateForKeyPress()
    PreferenceManager.getDefaultSharedPreferences(ime).edit()
      .putString("pref_language", next).apply()
  }

  /** Send a combo spec through the editor's keymap — the keys a menu
   * entry cannot name. */
  fun sendKeyCombo(combo: KeyCombo) {
    ime.autospace.cancel()
    ime.commit.finalizePendingWord()
    DecodeTrace.log { "  combo sent keys=${combo.encode()}" }
    ime.ich.sendKey(combo.keyCode(), combo.metaState())
    ime.updateAutoShift()
  }

  /**
   * The ctrl two-tap: with ctrl pending, the next printable is a combo.
   * Returns true when it consumed the key. A printable with no combo
   * drops the pending ctrl rather than waiting forever.
   */
  fun consumeCtrl(key: String): Boolean {
    if (!ctrlPending) return false
    // Ctrl is cleared before the lookup. A key with no combo returns false, so the caller handles
    // it as an ordinary key with ctrl gone.
    ctrlPending = false
    val combo = KeyCombo.ctrlOf(key)
    if (combo == null) {
      DecodeTrace.log { "  ctrl dropped key=$key" }
      return false
    }
    sendKeyCombo(combo)
    return true
  }

  private fun sendSpecialKey(action: EditorAction) {
    // With ctrl pending, a special key that has a combo key sends the ctrl combo instead. When
    // consumeCtrl refuses, ctrl is already spent and the plain key goes out.
    SpecialKeys.comboKeyFor(action)?.let { if (consumeCtrl(it)) return }
    // An action without a key code sends nothing and leaves autospace as it is.
    val code = SpecialKeys.keyCodeFor(action) ?: return
    ime.autospace.cancel()
    // A navigation key moves the caret out from under a pending word;
    // finish the word where the text was actually typed.
    ime.commit.finalizePendingWord()
    DecodeTrace.log { "  special key action=${action.name}" }
    ime.sendDownUpKeyEvents(code)
    ime.updateAutoShift()
  }

  /** Format the moment and push it through the tracked commit path,
   * using the format set for the date, the time or the stamp. */
  private fun insertNow(action: EditorAction) {
    ime.autospace.cancel()
    ime.commit.finalizePendingWord()
    val now = Date()
    val text = when (val fmt = when (action) {
      // Phone format follows the system settings: TIME uses the time format, while DATE and STAMP
      // both use the date format.
      EditorAction.DATE -> ime.config.dateFormat
      EditorAction.TIME -> ime.config.timeFormat
      else -> ime.config.stampFormat
    }) {
      is NowFormat.Pattern ->
        fmt.format(LocalDateTime.ofInstant(now.toInstant(), ZoneId.systemDefault()))
      NowFormat.Phone ->
        if (action == EditorAction.TIME) DateFormat.getTimeFormat(ime).format(now)
        else DateFormat.getDateFormat(ime).format(now)
    }
    ime.commitTracked(text)
    ime.updateAutoShift()
  }

  /** Copy the line around the caret — or the lines the selection
   * touches — to the clipboard. Vibrates when there is nothing to copy.
   */
  private fun copyLine() {
    ime.autospace.cancel()
    ime.commit.finalizePendingWord()
    // Private fields are never read.
    if (ime.editorState.privateMode) return
    // Up to 2000 characters each side. A failed read aborts silently.
    val before = ime.ich.textBeforeCursor(COPY_LINE_READ_CHARS) ?: return
    val after = ime.ich.textAfterCursor(COPY_LINE_READ_CHARS) ?: return
    val selection = if (ime.selectionLength() > 0)
      ime.ich.selectedText() ?: return else ""
    val line = lineAroundCursor(before, selection, after, COPY_LINE_READ_CHARS)
    DecodeTrace.log { "  copy line len=${line?.length ?: "refused"}" }
    if (line.isNullOrBlank()) {
      ime.views.vibrateForKeyPress()
      return
    }
    ime.getSystemService(ClipboardManager::class.java)
      ?.setPrimaryClip(ClipData.newPlainText(ime.getString(R.string.clip_label_line), line))
  }

  /** Cut the line after (or before) the caret onto the clipboard. Each
   * candidate span is selected and checked against the field's own
   * selected text before anything is deleted; when none matches, the
   * original selection is restored and the key vibrates. */
  private fun cutLine(newlineAfter: Boolean) {
    ime.autospace.cancel()
    ime.commit.finalizePendingWord()
    if (ime.editorState.privateMode) return
    val span = ime.ich.liveSelection() ?: return
    val before = ime.ich.textBeforeCursor(COPY_LINE_READ_CHARS) ?: return
    val after = ime.ich.textAfterCursor(COPY_LINE_READ_CHARS) ?: return
    val selection = if (span.second > span.first)
      ime.ich.selectedText() ?: return else ""
    // A selection whose read length disagrees with its span is refused.
    val found = if (selection.length == span.second - span.first)
      lineCut(before, selection, after, COPY_LINE_READ_CHARS, newlineAfter) else null
    DecodeTrace.log { "  cut line after=$newlineAfter len=${found?.text?.length ?: "refused"}" }
    if (found == null) {
      ime.views.vibrateForKeyPress()
      return
    }
    // The first candidate is the cut itself; the second, when there is
    // one, is the cut widened across a line break. Every span starts
    // from the keypress selection's own bounds.
    val widened = widenedAcrossBreak(before, selection, after, found)
    val candidates = sequenceOf(found) + listOfNotNull(widened)
    // The sequence is lazy, so the widened span is selected only when the first fails. Each try
    // selects the span and reads it back. For example, span 10..10 with ahead 5 selects 10..15 and
    // compares that against candidate.text.
    val validated = candidates.firstOrNull { candidate ->
      val cutFrom = span.first - candidate.back
      val cutTo = span.second + candidate.ahead
      ime.ich.setSelection(cutFrom, cutTo)
      ime.expectAt(cutFrom, cutTo)
      ime.ich.selectedText()?.toString() == candidate.text
    }
    if (validated == null) {
      DecodeTrace.log { "  cut line stale len=${found.text.length}" }
      // Put the keypress selection back so a refused cut leaves the field as it was.
      ime.ich.setSelection(span.first, span.second)
      ime.expectAt(span.first, span.second)
      ime.views.vibrateForKeyPress()
      return
    }
    if (validated !== found) {
      DecodeTrace.log { "  cut line widened len=${validated.text.length}" }
    }
    val cutFrom = span.first - validated.back
    val cutTo = span.second + validated.ahead
    // Clipboard before the delete.
    ime.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
      ClipData.newPlainText(ime.getString(R.string.clip_label_line), validated.text),
    )
    ime.ich.deleteLiveSelection()
    // Arguments follow the same shape as in cleanLinks: old span end, old length, new length.
    // Cutting 10..15 reports (15, 5, 0).
    ime.commitHistory.onEdit(cutTo, validated.text.length, 0)
    ime.expectAt(cutFrom) // the caret lands where the text was
    ime.forgetCommitMarks()
    ime.updateAutoShift()
  }

  /** Strip tracking from the links in the selection, or from the last
   * link before the caret. Nothing to clean vibrates and changes
   * nothing; a selection longer than CLEAN_LINKS_READ_CHARS is left as
   * it is. */
  private fun cleanLinks() {
    ime.autospace.cancel()
    ime.commit.finalizePendingWord()
    if (ime.editorState.privateMode) return

    if (ime.selectionLength() > 0) {
      val selected = ime.ich.selectedText()?.toString() ?: return
      // A selection over 4000 characters comes back unchanged, so it takes the vibrate path below.
      val cleaned = if (selected.length > CLEAN_LINKS_READ_CHARS) selected
        else LinkCleaner.clean(selected)
      DecodeTrace.log {
        "  clean links src=selection len=${selected.length}->${cleaned.length}"
      }
      if (cleaned == selected) {
        ime.views.vibrateForKeyPress()
        return
      }
      val spanStart = ime.ich.liveSelection()?.first ?: return
      ime.ich.replaceSelection(spanStart, cleaned)
      // A 60-character selection at 20 cleaned to 35 reports (80, 60, 35) and reselects 20..55.
      ime.commitHistory.onEdit(spanStart + selected.length, selected.length, cleaned.length)
      ime.expectAt(spanStart, spanStart + cleaned.length)
      ime.forgetCommitMarks()
      return
    }

    // Only the last 4000 characters before the caret are searched for a link.
    val before = ime.ich.textBeforeCursor(CLEAN_LINKS_READ_CHARS) ?: return
    val link = LinkCleaner.cleanLastLink(before)
    DecodeTrace.log { "  clean links src=cursor changed=${link != null}" }
    if (link == null) {
      ime.views.vibrateForKeyPress()
      return
    }
    ime.ich.replaceBeforeCursor(link.span, link.text)
    ime.expectAfter(link.span, link.text.length)
    ime.updateAutoShift()
  }

  /** Paste with clean links: when that setting is on and the primary
   * clip is a single item whose links clean to something different,
   * land the cleaned text; anything else falls through to the field's
   * own paste. */
  private fun pasteCleaned(): Boolean {
    if (!ime.config.cleanLinksOnPaste || ime.editorState.privateMode) return false
    val clip = ime.getSystemService(ClipboardManager::class.java)
      ?.primaryClip ?: return false
    // Multi-item clips and items without text fall through to the field's own paste.
    if (clip.itemCount != 1) return false
    val raw = clip.getItemAt(0).text?.toString() ?: return false
    val cleaned = LinkCleaner.clean(raw)
    if (cleaned == raw) return false
    DecodeTrace.log { "  paste cleaned len=${raw.length}->${cleaned.length}" }
    pasteText(cleaned)
    return true
  }

  /** Commit text as a paste through the keyboard's own input connection,
   * replacing the selection if there is one, and leave select mode. */
  fun pasteText(text: String) {
    ime.autospace.cancel()
    ime.commit.finalizePendingWord()
    // Read before the commit, which removes any selection.
    val replacing = ime.selectionLength() > 0
    ime.ich.commitText(text)
    if (replacing) ime.selectionLedger.expectAny(SystemClock.uptimeMillis())
    else ime.expectAfter(0, text.length)
    // A replaced selection takes the text the commit marks named.
    if (replacing) ime.forgetCommitMarks()
    ime.autospace.inserted = false
    ime.autospace.fromTaps = false
    ime.updateAutoShift()
    selecting = false
  }

  fun openSettings(screen: String? = null, reveal: String? = null) {
    ime.autospace.cancel()
    ime.commit.finalizePendingWord()
    // The keyboard hides even when the open below returns early.
    ime.requestHideSelf(0)

    // From our own try field, a plain settings open does nothing.
    if (screen == null && ime.editorState.ownTryField) return
    val intent = Intent(ime, SettingsActivity::class.java)
    // Starting an activity from the input method service needs NEW_TASK. CLEAR_TOP reuses a
    // settings activity that is already open.
    intent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
    )
    if (screen != null) {
      intent.putExtra(SettingsActivity.EXTRA_SCREEN, screen)
    }
    if (reveal != null) {
      intent.putExtra(SettingsActivity.EXTRA_REVEAL, reveal)
    }
    ime.startActivity(intent)
  }

  /**
   * Voice input handoff: switch to the input method DictationHandoff
   * finds. No target and a refused switch mean the same thing: the
   * dictation settings open.
   */
  private fun startDictation() {
    ime.autospace.cancel()
    ime.commit.finalizePendingWord()
    val next = DictationHandoff.find(ime)
    if (next != null) {
      try {
        ime.languageSync.switchTo(next.info.id, next.subtype)
        DecodeTrace.log { "  dictation handoff to=${next.info.packageName}" }
        return
      } catch (e: RuntimeException) {
        DecodeTrace.log { "  dictation refused ${e.javaClass.simpleName}" }
      }
    } else {
      DecodeTrace.log { "  dictation none" }
    }
    openSettings(DictationHandoff.SCREEN)
  }

  private fun togglePref(key: String, value: Boolean) {
    ime.views.vibrateForKeyPress()
    PreferenceManager.getDefaultSharedPreferences(ime).edit().putBoolean(key, value).apply()
  }

  /** Flip autospace by writing its prefs key. */
  private fun toggleAutospace() {
    ime.views.vibrateForKeyPress()
    PreferenceManager.getDefaultSharedPreferences(ime).edit()
      .putBoolean("pref_autospace", !ime.config.autospace).apply()
  }

  /** Toggle one-handed, as decided by ActionRow.oneHandedToggle. The
   * side is remembered in its own prefs key. */
  private fun toggleOneHanded() {
    ime.views.vibrateForKeyPress()
    val prefs = PreferenceManager.getDefaultSharedPreferences(ime)
    val toggled = ActionRow.oneHandedToggle(
      mode = prefs.getString("pref_layout_mode", "full") ?: "full",
      remembered = prefs.getString("pref_layout_mode_one_handed", null),
    )
    prefs.edit()
      .putString("pref_layout_mode", toggled.mode)
      .also { e -> toggled.remember?.let { e.putString("pref_layout_mode_one_handed", it) } }
      .apply()
  }

  /** Toggle peck mode by writing its prefs key. */
  private fun togglePeckMode() {
    ime.views.vibrateForKeyPress()
    PreferenceManager.getDefaultSharedPreferences(ime).edit()
      .putBoolean("pref_peck_mode", !ime.config.peckMode).apply()
  }

  private companion object {
    const val CLEAN_LINKS_READ_CHARS = 4000
    const val COPY_LINE_READ_CHARS = 2000
    const val SPACEBAR_NOTICE_MS = 1500L
  }
}
