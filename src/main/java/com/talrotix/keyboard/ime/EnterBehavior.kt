package com.talrotix.keyboard.ime

import android.view.inputmethod.EditorInfo

/**
 * What the Enter key should do for a given field: a field advertises an editor
 * action (`IME_ACTION_*`) and the keyboard either invokes it or inserts a
 * newline. Pure — takes only an [EditorState] and the user's settings, so it
 * is unit-testable without a device.
 */
object EnterBehavior {

    sealed interface Result {
        /** Insert a newline at the cursor (multiline editor). */
        data object Newline : Result

        /** Invoke the field's editor action with this `IME_ACTION_*` id. */
        data class Action(val id: Int) : Result
    }

    /**
     * A tap on Enter: a newline whenever holding Enter fires the field's action
     * ([holdAction]), otherwise the [resolve]d behaviour.
     */
    fun tap(state: EditorState, followApp: Boolean, holdSends: Boolean): Result =
        if (holdAction(state, holdSends) != null) Result.Newline else resolve(state, followApp)

    /**
     * Tap resolution:
     *  - not following the app → the declared action for a single-line field
     *    (other than IME_ACTION_NONE / UNSPECIFIED), otherwise a newline;
     *  - no-enter-action → a newline;
     *  - declares a custom action label → that custom action id;
     *  - IME_ACTION_NONE → a newline;
     *  - anything else → that action.
     */
    fun resolve(state: EditorState, followApp: Boolean): Result {
        // With followApp off, only single-line fields get an action, so a multiline field keeps
        // Enter as a newline whatever it declares.
        if (!followApp) {
            return if (!state.multiline &&
                state.actionId != EditorInfo.IME_ACTION_NONE &&
                state.actionId != EditorInfo.IME_ACTION_UNSPECIFIED
            ) {
                Result.Action(state.actionId)
            } else {
                Result.Newline
            }
        }
        // The no-enter-action flag overrides everything below, including a custom label.
        if (state.noEnterAction) return Result.Newline
        // A custom label takes precedence over the plain actionId, so the custom action id is sent
        // even when actionId is NONE.
        if (state.actionLabel != null) return Result.Action(state.customActionId)
        // UNSPECIFIED is not caught here, so it passes through as an action; only NONE yields a
        // newline.
        if (state.actionId == EditorInfo.IME_ACTION_NONE) {
            return Result.Newline
        }
        return Result.Action(state.actionId)
    }

    /**
     * The symbolic label the Enter key shows. A declared custom action label
     * is carried as [Custom] text.
     */
    sealed interface Label {
        data object GO : Label
        data object SEARCH : Label
        data object SEND : Label
        data object NEXT : Label
        data object DONE : Label
        data object PREVIOUS : Label
        data class Custom(val text: String) : Label
    }

    /**
     * Hold-Enter counterpart: the action to fire while the Enter key is held,
     * or null when there is none. Only when [holdSends] is on and the field is
     * multiline: a custom label gives its custom action id, any action other
     * than IME_ACTION_NONE / UNSPECIFIED gives that action.
     */
    fun holdAction(state: EditorState, holdSends: Boolean): Result.Action? {
        // Hold-to-send applies only to multiline fields; on a single-line field tap already fires
        // the action.
        if (!holdSends || !state.multiline) return null
        if (state.actionLabel != null) return Result.Action(state.customActionId)
        // Unlike resolve, UNSPECIFIED is excluded too, so holding Enter never fires an unspecified
        // action.
        if (state.actionId == EditorInfo.IME_ACTION_NONE ||
            state.actionId == EditorInfo.IME_ACTION_UNSPECIFIED
        ) {
            return null
        }
        return Result.Action(state.actionId)
    }

    /**
     * The label for the tapped behaviour, or null when Enter shows a newline
     * glyph or the action has no word. A custom action label wins when
     * following the app.
     */
    fun labelKind(state: EditorState, followApp: Boolean, holdSends: Boolean = false): Label? =
        when (val r = tap(state, followApp, holdSends)) {
            is Result.Newline -> null
            is Result.Action -> when {
                // The custom label shows only when following the app; with followApp off the same
                // field falls back to the standard word for its id.
                state.actionLabel != null && followApp -> Label.Custom(state.actionLabel)
                r.id == EditorInfo.IME_ACTION_GO -> Label.GO
                r.id == EditorInfo.IME_ACTION_SEARCH -> Label.SEARCH
                r.id == EditorInfo.IME_ACTION_SEND -> Label.SEND
                r.id == EditorInfo.IME_ACTION_NEXT -> Label.NEXT
                r.id == EditorInfo.IME_ACTION_DONE -> Label.DONE
                r.id == EditorInfo.IME_ACTION_PREVIOUS -> Label.PREVIOUS
                else -> null
            }
        }
}
