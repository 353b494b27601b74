package com.talrotix.keyboard.keys

/** A chord button's identity: its trigger and its key. */
data class ChordKey(val trigger: ChordTrigger, val key: Char) {
  /** The stored form: bare key for a mode chord, `space:<key>` for a space chord. */
  fun encode(): String = when (trigger) {
    ChordTrigger.MODE -> key.toString()
    ChordTrigger.SPACE -> "$SPACE_PREFIX$key"
  }

  companion object {
    const val SPACE_PREFIX = "space:"

    /** Decode a stored form; null for malformed tokens. */
    fun decode(stored: String): ChordKey? = when {
      // Decode lowercases, so a key stored uppercase reads back lowercase and won't equal its
      // original.
      stored.length == 1 -> ChordKey(ChordTrigger.MODE, stored[0].lowercaseChar())
      // Six prefix characters plus exactly one key.
      stored.length == 7 && stored.startsWith(SPACE_PREFIX) -> ChordKey(ChordTrigger.SPACE, stored.last().lowercaseChar())
      else -> null
    }
  }
}
