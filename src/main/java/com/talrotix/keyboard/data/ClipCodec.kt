package com.talrotix.keyboard.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/** The clip list as bytes: a version, a count, then per clip its id, copy time and UTF-8 text with its length. */
object ClipCodec {

    private const val VERSION = 1

    fun encode(clips: List<Clip>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(VERSION)
            out.writeInt(clips.size)
            for (c in clips) {
                val text = c.text.toByteArray(Charsets.UTF_8)
                out.writeLong(c.id)
                out.writeLong(c.copiedAt)
                out.writeInt(text.size)
                out.write(text)
            }
        }
        return bytes.toByteArray()
    }

    /** Throws IOException on anything [encode] did not write. */
    fun decode(bytes: ByteArray): List<Clip> {
        val data = DataInputStream(ByteArrayInputStream(bytes))
        if (data.readInt() != VERSION) throw IOException("unknown clip format")
        val n = data.readInt()
        if (n < 0 || n > bytes.size) throw IOException("bad clip count $n")
        val clips = ArrayList<Clip>(n)
        repeat(n) {
            val id = data.readLong()
            val copiedAt = data.readLong()
            val len = data.readInt()
            if (len < 0 || len > data.available()) throw IOException("bad clip length $len")
            val text = ByteArray(len)
            data.readFully(text)
            clips.add(Clip(id, String(text, Charsets.UTF_8), copiedAt))
        }
        if (data.available() != 0) throw IOException("trailing bytes after clips")
        return clips
    }
}
