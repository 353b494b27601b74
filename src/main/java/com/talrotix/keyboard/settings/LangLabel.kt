package com.talrotix.keyboard.settings

/** The label a language row is shown and sorted by. */
internal object LangLabel : (DictionarySettingsActivity.LangState) -> String {
    /**
     * Holds no state, so this one instance serves every row.
     */
    override fun invoke(s: DictionarySettingsActivity.LangState) = s.label
}
