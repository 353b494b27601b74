package com.talrotix.keyboard.data

/** A learned pair: [next] typed after [prev] in [lang], [count] times. */
data class UserBigram(
    val prev: String,
    val next: String,
    val lang: String,
    val count: Int,
    val updatedAt: Long,
)
