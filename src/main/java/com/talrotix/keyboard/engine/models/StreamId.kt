package com.talrotix.keyboard.engine.models

/** The two thumbs whose touches feed the decoder. */
enum class StreamId { LEFT, RIGHT }
