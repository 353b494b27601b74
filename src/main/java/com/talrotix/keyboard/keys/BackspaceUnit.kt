package com.talrotix.keyboard.keys

/** The unit Backspace deletes: characters, or words that may stop at punctuation. */
internal class BackspaceUnit {
  var charMode: Boolean = false
  var stopsAtPunctuation: Boolean = false
  var flipped: Boolean = false
  private var fixedChars: Boolean? = null

  /**
   * A frozen value wins; otherwise [flipped] inverts [charMode], so word mode plus flip deletes
   * characters.
   */
  val chars: Boolean get() = fixedChars ?: (charMode != flipped)

  val granularity: DeleteSpan.Granularity
    get() = when {
      chars -> DeleteSpan.Granularity.CHARS
      stopsAtPunctuation -> DeleteSpan.Granularity.PIECES
      else -> DeleteSpan.Granularity.WORDS
    }

  /** Freezes the current unit until [release]. */
  fun fix() {
    // Repeat calls keep the first frozen unit.
    if (fixedChars == null) fixedChars = chars
  }

  fun release() {
    fixedChars = null
  }
}
