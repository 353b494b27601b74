/*
 * Turns a tap into the plain decimal string of its tStart value, nothing else.
 */
package com.talrotix.keyboard.engine

import com.talrotix.keyboard.engine.models.TapToken

/** Labels a tap by its start time. */
internal object TapStartLabel : (TapToken) -> CharSequence {

    override fun invoke(tap: TapToken): CharSequence = tap.tStart.toString()
}
