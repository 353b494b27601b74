package com.talrotix.keyboard.settings

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import androidx.preference.Preference

/**
 * Settings row showing a colour's hex value and a swatch of it in the summary.
 * Tapping opens the colour dialog; the picked colour is committed as a hex string.
 */
class ColorHexPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : Preference(context, attrs) {

    /** The live stored hex, or this key's default when nothing is stored. */
    val hex: String
        get() = HexColor.format(HexColor.colorOr(Prefs.colorHexDefault(key), 0).let {
            // A stored value that doesn't parse falls back to the key's default, then to 0.
            HexColor.colorOr(getPersistedString(null), it)
        })

    override fun getSummary(): CharSequence {
        val color = HexColor.colorOr(hex, 0)
        val text = SpannableStringBuilder("■  ")
        // The span 0..1 tints only the square glyph, not the hex text.
        text.setSpan(ForegroundColorSpan(color), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.append(hex)
        return text
    }

    /** Re-render the swatch + hex. */
    fun refresh() = notifyChanged()

    override fun onClick() {
        ColourDialog.show(context, title, hex) { newHex ->
            if (callChangeListener(newHex)) {
                // Saved only when the change listener accepts; notifyChanged then redraws the
                // swatch.
                persistString(newHex)
                notifyChanged()
            }
        }
    }
}
