package com.talrotix.keyboard.settings

import java.text.Collator
import java.util.Locale

/**
 * Orders the dictionary manager's rows by their label, using a [Collator] for the given locale at
 * primary strength, so case and accents do not decide the order.
 */
object DictionaryRows {

    fun <T> byName(rows: List<T>, label: (T) -> String, locale: Locale): List<T> {
        val collator = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }
        // The sort is stable, so labels equal at primary strength, differing only in case or
        // accents, keep their input order.
        return rows.sortedWith { left, right -> collator.compare(label(left), label(right)) }
    }
}
