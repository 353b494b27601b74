/*
 * Exposes the Hsv receiver's saturationOf as a plain Int-to-Float function object.
 */
package com.talrotix.keyboard.settings

import com.talrotix.keyboard.ui.Hsv

internal class SaturationLookup(private val receiver: Hsv) : (Int) -> Float {
    override fun invoke(value: Int): Float {
        return (receiver.saturationOf(value))
    }
}
