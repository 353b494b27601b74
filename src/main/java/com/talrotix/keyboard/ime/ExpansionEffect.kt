package com.talrotix.keyboard.ime

import com.talrotix.keyboard.keys.EditorAction
import com.talrotix.keyboard.keys.KeyCombo

/** What a trigger dispatches on expansion. */
sealed interface ExpansionEffect {
    /** Insert the body as text. */
    data class Text(val text: String) : ExpansionEffect

    /** Dispatch a key combo — shortcuts doubling as key macros. */
    data class Combo(val combo: KeyCombo) : ExpansionEffect

    /** Run an editor action, like an action key. */
    data class Action(val action: EditorAction) : ExpansionEffect

    /** Unusable target: no-op; [why] names the reason. */
    data class Refused(val why: String) : ExpansionEffect
}
