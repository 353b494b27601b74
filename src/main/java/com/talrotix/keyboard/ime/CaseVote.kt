package com.talrotix.keyboard.ime

/** Result of one case vote; [why] says why a vote came out as none. */
data class CaseVote(
    val vote: Int,
    val display: String?,
) {
    /**
     * This sits outside the constructor, so equals ignores it: none("x") equals NONE.
     */
    var why: String = ""
        private set

    companion object {
        val NONE = CaseVote(0, null)
        val FORGET = CaseVote(-7, null)
        fun none(why: String) = CaseVote(0, null).also { it.why = why }
    }
}
