package com.talrotix.keyboard.ime

import com.talrotix.keyboard.keys.EditorAction
import com.talrotix.keyboard.keys.KeyCombo

/**
 * Matching and mapping for shortcut expansion. Pure (unit-testable).
 */

/** Longest trigger, in chars. */
const val MAX_TRIGGER_CHARS = 32

/**
 * The trigger word immediately left of the cursor: a single trailing space is
 * stepped over first, then the scan runs back to the nearest whitespace, at
 * most [maxLen] chars. Empty when nothing precedes. The span's length is the
 * exact suffix length to delete on expansion, the stepped-over space included.
 */
fun triggerAtCursor(before: CharSequence, maxLen: Int): TriggerSpan {
    // Only one trailing space is stepped over; with two, hi stops at the second and the trigger
    // comes out empty.
    val hi = if (before.isNotEmpty() && before[before.length - 1] == ' ') before.length - 1 else before.length
    var lo = hi
    // At most maxLen chars are scanned, so a longer run yields only its last maxLen chars as the
    // trigger.
    while (lo > 0 && hi - lo < maxLen) {
        val c = before[lo - 1]
        if (!c.isWhitespace()) lo-- else break
    }
    val trigger = before.subSequence(lo, hi).toString()
    // The delete length counts from lo to the end of the text, e.g. "hi brb " gives trigger "brb",
    // length 4.
    return if (trigger.isEmpty()) TriggerSpan("", 0) else TriggerSpan(trigger, before.length - lo)
}

/**
 * Line breaks in an expansion are kept only in a multiline field; on a
 * single-line field each `\n` and `\r` becomes a space.
 */
fun expansionForField(target: String, multiline: Boolean): String =
    if (multiline) target else target.replace('\n', ' ').replace('\r', ' ')

/**
 * Classifies a macro target: a parsable key combo, a known editor action
 * (refused when it is not allowed as an expansion target), an unknown action
 * name (refused), or else literal text.
 */
fun expansionEffect(target: String): ExpansionEffect {
    // A combo is tried first, so a target that parses as a combo is never read as an action or as
    // text.
    val combo = KeyCombo.parse(target)
    if (combo != null) return ExpansionEffect.Combo(combo)
    val action = EditorAction.of(target)
    return when {
        action != null && action in EditorAction.NOT_EXPANSION_TARGETS ->
            ExpansionEffect.Refused(action.name)
        action != null -> ExpansionEffect.Action(action)
        // Unrecognised action-like names are refused rather than inserted as literal text.
        EditorAction.isUnknownAction(target) -> ExpansionEffect.Refused("unknown")
        else -> ExpansionEffect.Text(target)
    }
}
