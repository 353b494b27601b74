package com.talrotix.keyboard.data

import android.content.Context
import java.io.File

/** Where downloaded dictionary files live, in app-private storage. */
object DictionaryStore {

    /** The word list that replaces [lang]'s bundled one when the file exists. */
    fun wordlistOverride(context: Context, lang: String): File =
        File(File(context.filesDir, "dictionaries"), "${lang}_wordlist.txt")
}
