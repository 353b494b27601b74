package com.talrotix.keyboard.ime

import com.talrotix.keyboard.keys.WordCase
import java.util.Locale

/**
 * Carries the case of the typed trigger over to the expansion body when
 * [mode] is CARRY and the typed form differs from the stored key. An
 * all-uppercase trigger needs two or more letters to count as upper case (a
 * lone uppercase letter counts as title case). A trigger without letters
 * carries nothing.
 */
fun carryCase(typed: String, stored: String, target: String, mode: TriggerCase): String {
    // Typing the stored key exactly leaves the body's own casing untouched.
    if (mode != TriggerCase.CARRY || typed == stored) return target
    if (typed.none { it.isLetter() }) return target
    var shape = WordCase.of(typed)
    // A single letter such as "B" counts as title case, so one capital never uppercases the whole
    // body.
    if (shape == WordCase.UPPER && typed.count { it.isLetter() } < 2) shape = WordCase.TITLE
    return when (shape) {
        WordCase.LOWER -> target
        WordCase.UPPER -> target.uppercase(Locale.ROOT)
        WordCase.TITLE -> {
            // Capitalize only the first letter; the rest of the body is kept as is.
            val i = target.indexOfFirst { it.isLetter() }
            // Leading non-letters are skipped, e.g. "1st" → "1St"; a body without letters is
            // returned unchanged.
            if (i < 0) target else target.substring(0, i) + target[i].uppercaseChar() + target.substring(i + 1)
        }
    }
}
