package com.talrotix.keyboard.ui

/** The bar's long-press adjust gesture: a hold blocks a word, a slide reinforces it. */
object BarAdjust {
    /** Where on the bar a block came from. */
    enum class BlockSource { LIVE, CHIP, NEWEST_RECENT, RECENT }
}
