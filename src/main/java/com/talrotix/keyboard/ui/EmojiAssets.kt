package com.talrotix.keyboard.ui

import android.content.Context
import android.graphics.Paint
import android.util.Log
import java.io.IOException

/**
 * Loads the emoji data files, and answers whether a glyph is RENDERABLE on this device.
 *
 * Renderability is checked with [Paint.hasGlyph]. The catalog is pruned to what this device
 * can draw, so glyphs it cannot show never reach a key.
 *
 * Loading is lazy and per asset: a switcher that never opens costs nothing.
 */
class EmojiAssets(private val context: Context) {

    private val glyphPaint = Paint()

    // Renderability is asked about the same glyphs every time the layer opens and on every key,
    // so each answer is computed once.
    private val tonedDrawable = HashMap<String, Boolean>()

    /** True when a glyph is drawn by the platform's emoji font rather than a missing-character box. */
    fun canDraw(ch: String): Boolean = glyphPaint.hasGlyph(ch)

    /** The form actually placed on a key: the remembered skin tone, or the plain glyph when none was picked. */
    fun shown(entry: EmojiCatalog.Entry, tone: Int): String {
        val toned = EmojiTone.apply(entry, tone)
        if (toned == entry.ch) return toned

        // A toned form this device cannot draw falls back to the plain glyph. Asked once per
        // distinct toned glyph.
        return if (tonedDrawable.getOrPut(toned) { canDraw(toned) }) toned else entry.ch
    }

    val catalog: EmojiCatalog by lazy {
        // A catalog file that cannot be read is not a crash: the layer opens empty.
        read("") { EmojiCatalog.parse(it, ::canDraw) } ?: EmojiCatalog(emptyList())
    }

    private val wordsByLang = HashMap<String, List<EmojiCatalog.Words>>()

    /** The name index for [lang]; empty when that index cannot be read. */
    fun words(lang: String): List<EmojiCatalog.Words> =
        wordsByLang.getOrPut(lang) {
            read("${lang}.tsv") { EmojiCatalog.parseWords(it) } ?: emptyList()
        }

    /**
     * A missing or corrupt asset must never take the keyboard with it: search simply finds
     * nothing, and the glyph keys keep working. The failure is logged and the caller degrades,
     * rather than the exception surfacing during a keystroke.
     */
    private fun <T> read(path: String, parse: (Sequence<String>) -> T): T? = try {
        context.assets.open(path).bufferedReader().use { parse(it.lineSequence()) }
    } catch (failure: IOException) {
        Log.w(TAG, "emoji asset unreadable: $path", failure)
        null
    } catch (failure: RuntimeException) {
        // A truncated or garbled file must degrade the same way a missing one does.
        Log.w(TAG, "emoji asset unusable: $path", failure)
        null
    }

    private companion object {
        const val TAG = ""
    }
}
