package com.talrotix.keyboard.settings

import com.talrotix.keyboard.ime.ExpansionEffect
import com.talrotix.keyboard.ime.expansionEffect
import com.talrotix.keyboard.keys.EditorAction

/** How expansion targets are labelled where the user picks one. */
object ExpansionRows {

    /** An action target by its label, any other target as its text, cut to [maxChars] with an ellipsis. */
    fun shown(target: String, maxChars: Int, actionLabel: (EditorAction) -> String): String {
        val effect = expansionEffect(target)
        if (effect is ExpansionEffect.Action) return actionLabel(effect.action)
        return if (target.length <= maxChars) target else target.take(maxChars - 1) + "\u2026"
    }

    /** The labels in the same order, each repeat numbered so no two read the same: "a", "a (2)". */
    fun distinctLabels(labels: List<String>): List<String> {
        val seen = HashMap<String, Int>()
        return labels.map { label ->
            val n = (seen[label] ?: 0) + 1
            seen[label] = n
            if (n == 1) label else "$label ($n)"
        }
    }
}
