/*
 * Bundles the counts back and ahead with text, compared by value.
 */
package com.talrotix.keyboard.ime

data class LineCut(val back: Int, val ahead: Int, val text: String)
