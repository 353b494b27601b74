package com.talrotix.keyboard.ui

/**
 * Fits the Sizes-sheet keyboard preview into the visible slot above the panel.
 *
 * The preview is drawn at the full view width when its scaled height plus the band
 * fits under the height cap; otherwise the width shrinks so the height does fit.
 * Pure layout math, kept apart from Canvas.
 */
object SizePreviewFit {

    /** Biggest share of the screen a preview keyboard may take. */
    const val MAX_SCREEN_SHARE = 0.5f

    /** Width the preview keyboard is actually drawn at: the view width when the
     *  scaled content plus [bandPx] fits within [maxH], otherwise the width whose
     *  scaled height fills what [maxH] leaves after the band, never past the view. */
    fun widthPx(viewW: Float, screenW: Float, contentH: Float, bandPx: Float, maxH: Float): Float {
        // Non-positive sizes would divide by zero below; a negative view width is reported as 0.
        if (viewW <= 0f || screenW <= 0f || contentH <= 0f) return viewW.coerceAtLeast(0f)
        // E.g. content 600 on a 1080 screen, view 540, band 40: 300 + 40 = 340, so with a cap of
        // 400 the full view width is used.
        if (contentH * viewW / screenW + bandPx <= maxH) return viewW
        // With a cap of 200 instead: (200 - 40) * 1080 / 600 = 288 px wide.
        return ((maxH - bandPx).coerceAtLeast(0f) * screenW / contentH).coerceAtMost(viewW)
    }

    /** Total column height for a drawn width: the band plus the content scaled to that width. */
    fun heightPx(drawW: Float, screenW: Float, contentH: Float, bandPx: Float): Float {
        // A zero screen width leaves only the band, avoiding a division by zero.
        if (screenW <= 0f) return bandPx
        return bandPx + contentH * drawW / screenW
    }
}
