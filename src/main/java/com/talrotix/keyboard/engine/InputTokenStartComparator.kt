/*
 * Orders input tokens by ascending start time, earliest first; equal starts compare as zero.
 */
package com.talrotix.keyboard.engine

import com.talrotix.keyboard.engine.models.InputToken

internal class InputTokenStartComparator : Comparator<InputToken> {

    override fun compare(a: InputToken, b: InputToken): Int = compareValues(a.tStart, b.tStart)
}
