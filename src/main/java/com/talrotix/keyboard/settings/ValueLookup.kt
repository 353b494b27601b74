/*
 * Exposes the Hsv receiver's valueOf as a plain Int-to-Float function object.
 */
package com.talrotix.keyboard.settings

import com.talrotix.keyboard.ui.Hsv

internal class ValueLookup(private val receiver: Hsv) : (Int) -> Float {
    override fun invoke(value: Int): Float {
        return (receiver.valueOf(value))
    }
}
