package com.talrotix.keyboard.ime

/** the three things a space can make of the spot it lands at. */
enum class SpaceTap {
    /**
     * SpaceRun never stores this value; record keeps the earlier answer in its place.
     */
    WRITE,
    SWALLOW,
    SENTENCE_END,
}
