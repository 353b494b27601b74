/*
 * Labels a tap with its start time rendered as decimal text.
 */
package com.talrotix.keyboard.engine

import com.talrotix.keyboard.engine.models.TapToken

internal object DecodeTapStartLabel : (TapToken) -> CharSequence {

    override fun invoke(it: TapToken): CharSequence = it.tStart.toString()
}
