/*
 * Replaces the trigger before the cursor with a stored snippet, an action or a key combo, and
 * keeps the chord-to-text map. Both tables are rebuilt on the database executor and published as
 * whole references, so the main thread sees either the old table or the new one, never a
 * half-built one. expandifyAtCursor finds the trigger and either applies its single target or
 * records an ExpansionChoice and fills the suggestion bar. pickExpansion later re-reads the field
 * and applies the tapped variant only if the trigger is unchanged. applyExpansion makes every
 * edit, and each branch that edits ends by abandoning the open word and refreshing auto-shift.
 */
package com.talrotix.keyboard.ime

import android.util.Log
import com.talrotix.keyboard.data.TalrotixDb
import com.talrotix.keyboard.engine.DecodeTrace
import com.talrotix.keyboard.keys.ChordKey
import com.talrotix.keyboard.settings.ActionLabels
import com.talrotix.keyboard.settings.ChordDefaults
import com.talrotix.keyboard.settings.ExpansionRows
import com.talrotix.keyboard.ui.SuggestionBarView

/**
 * The snippet expander: replaces the trigger before the cursor with its expansion, and keeps the
 * chord-to-text map for stroke-entered words.
 *
 * Both tables load off the main thread and are published as one snapshot each.
 */
class Expansions(private val ime: TalrotixIME) {

    /**
     * One in-flight expansion pick: tapping Expandify with several variants offers them on the
     * suggestion bar instead of applying only the first. [trigger] is remembered so a pick arriving
     * after the user has typed on replaces nothing — a stale choice is refused.
     */
    class ExpansionChoice(
        val trigger: String,
        val stored: String,
        val targets: List<String>,
        val shown: List<String>,
    )

    /**
     * Replaced, never mutated: each reload builds a fresh map and assigns it once. It stays empty
     * until the first reloadChords pass finishes.
     */
    @Volatile var chordMap: Map<ChordKey, String> = emptyMap()
        private set
    /**
     * Until reloadExpansions completes this is EMPTY, so every expandify before then is a miss.
     */
    @Volatile private var table = ExpansionTable.EMPTY
    /**
     * Holds the latest offer; each offerExpansions call overwrites the previous one.
     */
    var choice: ExpansionChoice? = null
    /** Loads the expansion snippets off the main thread. */
    fun reloadExpansions() {
        ime.dbExecutor.execute {
            // A RuntimeException from the database yields an empty list, so a failed reload
            // publishes an empty table rather than keeping the old one.
            val all = try { TalrotixDb.get(ime).expansions().all() } catch (e: RuntimeException) {
                Log.w("TalrotixIME", "expansion table unavailable", e)
                emptyList()
            }
            // Rows with an empty trigger are dropped, and each trigger's targets are ordered by
            // position. For example, rows ("brb", 2, "be right back") and ("brb", 1, "BRB") give
            // "brb" -> ["BRB", "be right back"]. sortedBy is stable, so equal positions keep query
            // order.
            table = ExpansionTable(
                all.filter { it.trigger.isNotEmpty() }.groupBy { it.trigger }
                    .mapValues { (_, rows) -> rows.sortedBy { it.position }.map { it.target } },
            )
        }
    }

    /** Loads the chord → text map off the main thread; defaults are applied in the same pass. */
    fun reloadChords() {
        ime.dbExecutor.execute {
            val rows = try {
                // The defaults are applied before the read and inside the same try, so a failure
                // in either step publishes an empty map.
                ChordDefaults.applyTo(ime)
                TalrotixDb.get(ime).chordShortcuts().all()
            } catch (e: RuntimeException) {
                Log.w("TalrotixIME", "chord table unavailable", e)
                emptyList()
            }
            val map = HashMap<ChordKey, String>(rows.size * 2)
            for (shortcut in rows) {
                // Rows whose chord does not decode, or whose expansion is empty, are skipped. When
                // two rows decode to the same key, the later row wins.
                val key = ChordKey.decode(shortcut.chord) ?: continue
                if (shortcut.expansion.isNotEmpty()) map[key] = shortcut.expansion
            }
            chordMap = map
            ime.mainHandler.post { ime.keyboardView?.chordMap = map }
        }
    }

    /**
     * Expands the trigger before the cursor: a single target is applied directly, several are offered
     * on the suggestion bar. A miss vibrates.
     */
    fun expandifyAtCursor() {
        // Pending autospace and word state are settled before the field text is read.
        ime.autospace.cancel()
        ime.commit.finalizePendingWord()
        // Reads up to 34 chars, two more than the 32 handed to triggerAtCursor. A null read
        // becomes "".
        val before = ime.ich.textBeforeCursor(MAX_TRIGGER_CHARS + 2) ?: ""
        val found = triggerAtCursor(before, MAX_TRIGGER_CHARS)
        val trigger = found.trigger
        val t = table
        val stored = t.storedFor(trigger, ime.config.triggerCase)
        // An empty trigger or an unmatched stored key leaves targets null, which counts as a miss.
        val targets = if (trigger.isNotEmpty() && stored != null) t.byTrigger[stored] else null
        if (targets.isNullOrEmpty() || stored == null) {
            DecodeTrace.log { "  expandify miss trigger=$trigger" }
            // A miss leaves the field untouched and only vibrates.
            ime.views.vibrateForKeyPress(); return
        }
        // One target: applied directly. Several: offered on the bar, a tap picking one.
        if (targets.size == 1) applyExpansion(found, before, targets[0], stored)
        else offerExpansions(trigger, stored, targets)
    }

    /** Shows the variants as a pick list; a tap resolves in [pickExpansion]. */
    private fun offerExpansions(trigger: String, stored: String, targets: List<String>) {
        // Text targets take the typed trigger's case before labelling, labels are capped at 24
        // chars, and action targets are labelled through their string resources.
        val shown = ExpansionRows.distinctLabels(targets.map { target ->
            ExpansionRows.shown(casedTarget(trigger, stored, target), EXPANSION_PICK_CHARS) { ime.getString(ActionLabels.labelRes(it)) }
        })
        // The tapped index is later applied to targets, not to shown.
        choice = ExpansionChoice(trigger, stored, targets, shown)
        // The suggestion bar is fed the shown labels in the same order as targets.
        ime.suggestionBar?.setSuggestions(shown.map { SuggestionBarView.Suggestion(it, 0, 0) })
        DecodeTrace.log { "  expandify offer trigger=$trigger n=${targets.size}" }
    }

    /**
     * Finalizes one pick. The live trigger must still be the one offered: text typed since the offer
     * makes the pick stale and it is refused.
     */
    fun pickExpansion(choice: ExpansionChoice, index: Int) {
        val before = ime.ich.textBeforeCursor(MAX_TRIGGER_CHARS + 2) ?: ""
        // The trigger is found the same way as in expandifyAtCursor, so the comparison below
        // matches like with like.
        val found = triggerAtCursor(before, MAX_TRIGGER_CHARS)
        // The bar is cleared whether the pick is accepted or refused.
        ime.suggestionBar?.clearSuggestions()
        if (found.trigger != choice.trigger) {
            DecodeTrace.log { "  expandify pick refused trigger=${choice.trigger}" }
            return
        }
        // index must lie within choice.targets; it is not range-checked here.
        applyExpansion(found, before, choice.targets[index], choice.stored)
    }

    /**
     * Applies one target in place of its trigger span. An ExpansionEffect.Action erases the trigger and
     * performs the action as a command; an ExpansionEffect.Combo erases it and sends the key combo.
     * Text targets replace the trigger. A refused target only vibrates.
     */
    private fun applyExpansion(found: TriggerSpan, before: CharSequence, target: String, stored: String) {
        when (val effect = expansionEffect(target)) {
            is ExpansionEffect.Refused -> {
                DecodeTrace.log { "  expandify refused trigger=${found.trigger} why=${effect.why}" }
                ime.views.vibrateForKeyPress()
            }
            is ExpansionEffect.Action -> {
                ime.forgetCommitMarks()
                ime.ich.deleteBeforeCursor(found.span)
                // Records that found.span chars were removed and none inserted, before the action
                // runs on the trimmed field.
                ime.expectAfter(found.span, 0)
                DecodeTrace.log { "  expandify trigger=${found.trigger} span=${found.span} action=${effect.action.name}" }
                ime.commit.abandonWord()
                ime.autospace.forget()
                // The action runs only after the trigger is gone, so it acts on the field without
                // it.
                ime.commands.performIfAction(effect.action.output)
                ime.updateAutoShift()
            }
            is ExpansionEffect.Combo -> {
                ime.forgetCommitMarks()
                ime.ich.deleteBeforeCursor(found.span)
                // The combo branch mirrors the action branch: erase first, then send the combo.
                ime.expectAfter(found.span, 0)
                DecodeTrace.log { "  expandify trigger=${found.trigger} span=${found.span} combo=${effect.combo.encode()}" }
                ime.commit.abandonWord()
                ime.autospace.forget()
                ime.commands.sendKeyCombo(effect.combo)
                ime.updateAutoShift()
            }
            is ExpansionEffect.Text -> {
                // The typed trigger's case carries over to the expansion text.
                val body = expansionForField(
                    carryCase(found.trigger, stored, effect.text, ime.config.triggerCase), ime.editorState.multiline)
                // Whatever followed the trigger inside the span is kept after the expansion.
                val keptTail = before.subSequence(before.length - found.span + found.trigger.length, before.length)
                ime.forgetCommitMarks()
                ime.ich.replaceBeforeCursor(found.span, body + keptTail)
                // The expected growth counts both the body and the kept tail.
                ime.expectAfter(found.span, body.length + keptTail.length)
                DecodeTrace.log { "  expandify trigger=${found.trigger} span=${found.span} len=${body.length}" }
                // The snippet becomes plain field text, not an open word.
                ime.commit.abandonWord(); ime.autospace.forget(); ime.updateAutoShift()
            }
        }
    }

    /**
     * Only text targets take the trigger's case; actions and combos are shown as stored.
     */
    private fun casedTarget(typed: String, stored: String, target: String): String =
        if (expansionEffect(target) is ExpansionEffect.Text) carryCase(typed, stored, target, ime.config.triggerCase)
        else target

    private companion object {
        /** Most characters shown for one variant in the pick list. */
        const val EXPANSION_PICK_CHARS = 24
    }
}
