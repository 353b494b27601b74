package com.talrotix.keyboard.keys

/**
 * Auto-capitalization of the English pronoun `I`, alone or at the start of a contraction.
 */
object AutoCapitalization {

  /**
   * The word as it should be committed. When [on], an English lone `i` becomes `I`, and an
   * `i'`-contraction becomes capitalized when either [lang] or [wordLang] is English.
   */
  fun forWord(word: String, lang: String, wordLang: String = lang, on: Boolean = true): String = when {
    // Off returns the word untouched, before any language check.
    !on -> word
    // A lone `i` checks only [lang], while the contraction rule also accepts [wordLang], so a lone
    // `i` in a non-English layout stays lowercase.
    lang == "en" && word.length == 1 && (word[0] == 'i' || word[0] == 'I') -> "I"
    (lang == "en" || wordLang == "en") && isPronounContraction(word) -> "I" + word.substring(1)
    else -> word
  }

  /**
   * `i'm`, `i'll`, `i'd`, `i've`: an `i` followed by an apostrophe and only letters or
   * apostrophes, with a letter right after the first apostrophe.
   */
  private fun isPronounContraction(word: String): Boolean =
    word.length >= 3 &&
      (word[0] == 'i' || word[0] == 'I') &&
      word[1] == '\'' &&
      word.substring(2).all { it.isLetter() || it == '\'' } &&
      word[2].isLetter()
}
