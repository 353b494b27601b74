package com.talrotix.keyboard.ime

/** a caught trigger and the span of text it covers, which need not be the trigger's own length. */
data class TriggerSpan(val trigger: String, val span: Int)
