package com.talrotix.keyboard.data

/** How often [emoji] was typed, table `emoji_uses`. */
data class EmojiUse(
    val emoji: String,
    val count: Int,
    val updatedAt: Long,
)
