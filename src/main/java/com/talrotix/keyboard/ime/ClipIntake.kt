package com.talrotix.keyboard.ime

object ClipIntake {
    const val EXTRA_IS_SENSITIVE = "android.content.extra.IS_SENSITIVE"

    /** What the pane offers: refused in private mode, an offer when history is off,
     * otherwise the clips. */
    enum class Pane { REFUSED, OFFER, CLIPS }

    fun paneFor(privateMode: Boolean, historyOn: Boolean): Pane = when {
        // Private mode refuses the pane even when history is on.
        privateMode -> Pane.REFUSED
        !historyOn -> Pane.OFFER
        else -> Pane.CLIPS
    }

    /** Why a clip is skipped; null means it is taken. */
    fun skipReason(
        enabled: Boolean,
        teachesNothing: Boolean,
        sensitive: Boolean,
        items: Int,
        text: String?,
    ): String? = when {
        // The first matching reason wins, so a sensitive multi-item clip reports "sensitive". Only
        // a single-item clip with non-blank text is taken.
        !enabled -> "off"
        teachesNothing -> "private"
        sensitive -> "sensitive"
        items != 1 || text == null -> "notext"
        text.isBlank() -> "empty"
        else -> null
    }
}
