package com.talrotix.keyboard.onboarding

/**
 * Pure navigation logic for the first-run setup page.
 *
 * Callers pass in the live state (is the IME enabled? is it the selected IME?) and
 * this decides where the stepper should land.
 */
object SetupSteps {

    /** The full guided path, in order. DONE is the terminal step. */
    enum class Step(val prefScreen: String?) {
        /**
         * Declaration order is the navigation order, because next and back walk ordinals; the
         * prefScreen values are not used here.
         */
        ENABLE(null),
        SELECT(null),
        LANGUAGES("setup_languages"),
        HEIGHT("setup_height"),
        SPACING("setup_spacing"),
        THEME("setup_theme"),
        TUTOR(null),
        DONE(null),
    }

    /** Every step except the terminal DONE, in order. Derived so the list can never drift from the enum. */
    val NUMBERED: List<Step> = Step.entries.filter { it != Step.DONE }

    /** First settings step a fresh stepper opens at. */
    val FIRST_CHOICE = Step.LANGUAGES

    /**
     * Where the stepper should open.
     *  - IME not enabled → ENABLE; not selected → SELECT.
     *  - Setup already [finished] → DONE.
     *  - [saved] set → the saved step, resolved via [settle].
     *  - Otherwise → FIRST_CHOICE.
     */
    fun start(
        enabled: Boolean,
        selected: Boolean,
        saved: String?,
        finished: Boolean,
        upgraded: Boolean,
    ): Step = when {
        // The IME checks come first, so an unenabled or unselected IME overrides a finished or
        // saved setup.
        !enabled -> Step.ENABLE
        !selected -> Step.SELECT
        // Checked before the saved step, so an upgraded install with nothing saved opens at DONE.
        finished(saved, finished, upgraded) -> Step.DONE
        // Both flags are true here, so a saved ENABLE or SELECT resolves to FIRST_CHOICE, and an
        // unknown name also parses to FIRST_CHOICE.
        saved != null -> settle(parse(saved), enabled, selected, false)
        else -> FIRST_CHOICE
    }

    /** A saved step whose prerequisite is already satisfied resolves to the next real step. */
    fun settle(step: Step, enabled: Boolean, selected: Boolean, finished: Boolean): Step = when (step) {
        // Recursing through SELECT lets a fully satisfied ENABLE skip two steps at once.
        Step.ENABLE -> if (enabled) settle(Step.SELECT, enabled, selected, finished) else step
        Step.SELECT -> if (selected) {
            if (finished) Step.DONE else FIRST_CHOICE
        } else {
            step
        }
        else -> step
    }

    /** Whether the primary Next action may advance out of [step]. */
    fun canGoNext(step: Step, enabled: Boolean, selected: Boolean): Boolean = when (step) {
        Step.ENABLE -> enabled
        Step.SELECT -> selected
        Step.DONE -> false
        else -> true
    }

    /** The step that follows [step], clamped to DONE so the action never points past the list. */
    fun next(step: Step): Step = Step.entries[minOf(step.ordinal + 1, Step.DONE.ordinal)]

    /**
     * The previous real step before [step], skipping steps whose prerequisite is already
     * satisfied (those that [settle] would move past). Null when there is none.
     */
    fun back(step: Step, enabled: Boolean, selected: Boolean): Step? {
        // From ENABLE the range is empty, so the result is null.
        for (index in step.ordinal - 1 downTo 0) {
            val candidate = Step.entries[index]
            // With both flags true, ENABLE and SELECT are skipped, so back from LANGUAGES is null.
            if (settle(candidate, enabled, selected, finished = false) == candidate) return candidate
        }
        return null
    }

    /** 1-based position within [NUMBERED], for the progress readout. */
    fun number(step: Step): Int = NUMBERED.indexOf(step) + 1

    /** The step with the given [name], or FIRST_CHOICE when no step has that name. */
    fun parse(name: String): Step = Step.entries.firstOrNull { it.name == name } ?: FIRST_CHOICE

    /**
     * Whether the setup checklist is already retired for this install.
     *
     * The explicit [finished] pref always wins. An upgraded install with no [saved] step
     * also counts as finished; a saved step keeps the guide open even when upgraded.
     */
    fun finished(saved: String?, finished: Boolean, upgraded: Boolean): Boolean =
        finished || (saved == null && upgraded)
}
