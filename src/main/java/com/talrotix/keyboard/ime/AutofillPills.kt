package com.talrotix.keyboard.ime

import android.graphics.drawable.Icon
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InlineSuggestionInfo
import android.view.inputmethod.InlineSuggestionsRequest
import android.view.inputmethod.InlineSuggestionsResponse
import android.widget.inline.InlinePresentationSpec
import androidx.autofill.inline.UiVersions
import androidx.autofill.inline.common.ImageViewStyle
import androidx.autofill.inline.common.TextViewStyle
import androidx.autofill.inline.common.ViewStyle
import androidx.autofill.inline.v1.InlineSuggestionUi
import com.talrotix.keyboard.R
import com.talrotix.keyboard.engine.DecodeTrace
import com.talrotix.keyboard.settings.KeyboardHeights
import com.talrotix.keyboard.ui.AutofillStripView
import com.talrotix.keyboard.ui.KeyboardTheme
import java.util.concurrent.Executor

/**
 * Hosts a fill service's inline autofill suggestions as pills on an
 * [AutofillStripView], split into a scrolling row and a pinned group.
 */
class AutofillPills(private val ime: TalrotixIME) {

    private companion object {
        const val PILL_PAD_DP = 12f
        const val TITLE_SP = 14f
        const val SUBTITLE_SP = 12f
        const val PILL_ICON_GAP_DP = 6f
    }

    /**
     * Inflation callbacks are delivered through this executor, so answers arrive on the main
     * handler's thread.
     */
    private val onMain = Executor { ime.mainHandler.post(it) }

    // Stale answers from earlier responses must not betray a later decision to
    // show or hide. Every hide and every response bumps this, and an answer
    // lands only while its generation is still current.
    private var generation = 0

    private var strip: AutofillStripView? = null
    private var scrolling: List<View> = emptyList()
    private var pinned: List<View> = emptyList()
    private val showing get() = scrolling.isNotEmpty() || pinned.isNotEmpty()

    /**
     * The request for inline suggestions: a one-row chip spec sized from the
     * suggestion bar, with no cap on suggestion count. Null while the setting
     * is off.
     */
    fun request(uiExtras: Bundle): InlineSuggestionsRequest? {
        if (!ime.config.autofillPills) {
            DecodeTrace.log { "  autofill request refused why=off" }
            return null
        }
        val dm = ime.resources.displayMetrics
        val dimens = KeyboardHeights.autofillPillPx(
            ime.config.suggestionBarDp, dm.widthPixels, dm.density,
        )
        val spec = InlinePresentationSpec.Builder(
            Size(dimens.minWidth, dimens.height),
            Size(dimens.maxWidth, dimens.height),
        ).setStyle(styles()).build()
        // The count of UI versions in the extras is only traced; the styles are built regardless.
        val versions = UiVersions.getVersions(uiExtras).size
        DecodeTrace.log { "  autofill request versions=$versions" }
        return InlineSuggestionsRequest.Builder(listOf(spec))
            .setMaxSuggestionCount(Int.MAX_VALUE)
            .build()
    }

    /** Chip, icon and text styles for the pills, tinted from the current theme. */
    private fun styles(): Bundle {
        val t = theme()
        val chip = Icon.createWithResource(ime, R.drawable.autofill_pill).setTint(t.chip)
        // The icon gap also pads icon-only chips and spaces the icons and subtitle.
        val pad = px(PILL_PAD_DP); val iconPad = px(PILL_ICON_GAP_DP)
        val style = InlineSuggestionUi.newStyleBuilder()
            // Same pill background for text chips and icon-only chips.
            .setChipStyle(ViewStyle.Builder().setBackground(chip).setPadding(pad, 0, pad, 0).build())
            .setSingleIconChipStyle(
                ViewStyle.Builder().setBackground(chip).setPadding(iconPad, 0, iconPad, 0).build(),
            )
            .setStartIconStyle(ImageViewStyle.Builder().setLayoutMargin(0, 0, iconPad, 0).build())
            .setTitleStyle(TextViewStyle.Builder().setTextColor(t.suggestionText).setTextSize(TITLE_SP).build())
            .setSubtitleStyle(
                TextViewStyle.Builder().setLayoutMargin(iconPad, 0, 0, 0)
                    .setTextColor(t.keyHint).setTextSize(SUBTITLE_SP).build(),
            )
            .setEndIconStyle(ImageViewStyle.Builder().setLayoutMargin(iconPad, 0, 0, 0).build())
            .build()
        return UiVersions.newStylesBuilder().addStyle(style).build()
    }

    /**
     * Route a response's pills to their stretches, inflating on our main
     * thread. Returns:
     *  true  the pills are being inflated for the strip
     *  false there are none, or the setting is off
     */
    fun onResponse(response: InlineSuggestionsResponse): Boolean {
        val pills = response.inlineSuggestions
        // Checked first, so an empty response is traced as empty whatever the setting.
        if (pills.isEmpty()) { hide("empty"); return false }
        // The setting may have been switched off after the request went out.
        if (!ime.config.autofillPills) { hide("off"); return false }
        val infos = pills.map { it.info }
        val batch = PillBatch<View>(infos.map { it.isPinned })
        DecodeTrace.log {
            "  autofill response n=${pills.size} pinned=${infos.count { it.isPinned }}" +
                " actions=${infos.count { it.type == InlineSuggestionInfo.TYPE_ACTION }}" +
                " private=${ime.editorState.privateMode}"
        }
        // Claim a fresh generation for this response. Every callback captures it, so any later
        // response or hide turns that callback into a no-op.
        val gen = ++generation
        val spec = Size(WRAP_CONTENT, WRAP_CONTENT) // wrap content in both dimensions
        // slot is the display position in batch.order, while i indexes the response's own
        // suggestion list.
        batch.order.forEachIndexed { slot, i ->
            try {
                pills[i].inflate(ime, spec, onMain) { view -> answer(gen, batch, slot, view) }
            } catch (e: IllegalArgumentException) {
                // A spec the provider will not render is its bug, not a crash of ours.
                Log.w("TalrotixIME", "autofill pill not inflated", e)
                // A failed inflation still answers, with a null view, so the batch hears from
                // every slot.
                answer(gen, batch, slot, null)
            }
        }
        return true
    }

    private fun answer(gen: Int, batch: PillBatch<View>, slot: Int, view: View?) {
        // Answers from a superseded generation are dropped. The strip is only touched once the
        // batch accepts this slot's answer.
        if (gen != generation || !batch.answer(slot, view)) return
        scrolling = batch.scrolling(); pinned = batch.pinned()
        // Every slot came back without a view, so hide, which also retires this generation.
        if (!showing) {
            DecodeTrace.log { "  autofill strip failed n=${batch.failed}" }
            hide("failed")
        } else {
            DecodeTrace.log {
                "  autofill strip shown n=${scrolling.size + pinned.size}" +
                    " pinned=${pinned.size} failed=${batch.failed}"
            }
            place()
        }
    }

    private fun place() {
        // With no container the lists stay set, and reattach can place them later.
        val root = ime.containerView ?: return
        // The strip is built lazily and kept across placements until reset drops it.
        val s = strip ?: AutofillStripView(ime).also { strip = it }
        s.theme = theme()
        s.overBackdrop = ime.views.backdrop.bitmap != null
        s.setPills(scrolling, pinned)
        root.showAutofill(s)
    }

    /**
     * Drop the pills now; a generation bump makes an answer still in flight
     * fall on the floor rather than revive a decision we took.
     */
    fun hide(why: String) {
        // Bump even when nothing is showing, so answers still in flight from the last response are
        // dropped.
        generation++
        val was = showing
        scrolling = emptyList(); pinned = emptyList()
        strip?.setPills(emptyList(), emptyList())
        ime.containerView?.hideAutofill()
        // Trace only a real change, not a hide of an empty strip.
        if (was) {
            DecodeTrace.log { "  autofill strip hidden why=$why" }
        }
    }

    fun configure() {
        // Turning the setting off clears any pills on show.
        if (!ime.config.autofillPills) hide("off")
    }

    /**
     * Only the strip is dropped; any showing pills stay, and the next place builds a fresh strip.
     */
    fun reset() { strip = null }

    /** Re-seat a kept strip into the current container, if any pills are showing. */
    fun reattach() {
        if (!showing) return
        DecodeTrace.log { "  autofill strip kept n=${scrolling.size + pinned.size}" }
        place()
    }

    fun restyle() {
        val s = strip ?: return
        s.theme = theme()
        s.overBackdrop = ime.views.backdrop.bitmap != null
    }

    private fun theme() = KeyboardTheme.resolve(
        ime, ime.config.themeMode, ime.config.themeColor, ime.config.themeBrightness,
    )
    private fun px(dp: Float): Int = ime.views.dpToPx(dp)
}
