package com.talrotix.keyboard.ime

import android.content.ClipDescription
import android.content.ClipboardManager
import android.util.Log
import androidx.preference.PreferenceManager
import com.talrotix.keyboard.R
import com.talrotix.keyboard.data.Clip
import com.talrotix.keyboard.data.ClipVault
import com.talrotix.keyboard.engine.DecodeTrace
import com.talrotix.keyboard.settings.KeyboardHeights
import com.talrotix.keyboard.ui.ClipPaneView
import com.talrotix.keyboard.ui.KeyboardTheme

/**
 * Clipboard history: owns the OnPrimaryClipChangedListener lifecycle and
 * the clip pane (open/close/refresh).
 */
class ClipKeeper(private val ime: TalrotixIME) {

    var active = false
        private set

    private var clipPaneView: ClipPaneView? = null

    // one instance, so the same listener that was added can be removed
    private val listener = ClipboardManager.OnPrimaryClipChangedListener { onClipChanged() }

    private fun clipboard(): ClipboardManager? =
        ime.getSystemService(ClipboardManager::class.java)

    private var listening = false

    /** Start/stop the listener once, gated by the setting — never toggled per entry. */
    fun configure(why: String) {
        // only read is the opt-in setting — nothing touches the clipboard
        // manager and no listener registers until the setting is on
        val want = ime.config.clipHistory
        ClipVault.configure(ime, want, ime.config.clipShort, why)
        if (want) {
            // The guard keeps repeated configure calls from adding the same listener twice.
            if (!listening) {
                clipboard()?.addPrimaryClipChangedListener(listener)
                listening = true
            }
            ClipVault.live(ime, System.currentTimeMillis())
            // An open pane is redrawn so it matches the new setting.
            if (active) refresh()
        } else {
            // Turning the setting off also unregisters the listener and closes the pane.
            stop()
            close("off")
        }
    }

    /** Unregister the listener. */
    fun stop() {
        if (!listening) return
        clipboard()?.removePrimaryClipChangedListener(listener)
        listening = false
    }

    // The opt-in listener. It only reads the clipboard and never pastes;
    // a skipped copy shows in the trace with its reason.
    private fun onClipChanged() {
        val clip = try {
            clipboard()?.primaryClip
        } catch (e: SecurityException) {
            // a refused read must not crash the listener the user opted into
            Log.w("TalrotixIME", "clipboard refused", e)
            null
        } ?: return
        val sensitive = clip.description?.extras
            ?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false) ?: false
        // Only a single-item clip yields text; with zero or several items this stays null and the
        // copy is skipped.
        val single = if (clip.itemCount == 1) clip.getItemAt(0).text?.toString() else null
        val reason = ClipIntake.skipReason(
            ime.config.clipHistory,
            ime.editorState.teachesNothing,
            sensitive,
            clip.itemCount,
            single,
        )
        // A null text is skipped even when skipReason returns null, so the trace can then read
        // why=null.
        if (reason != null || single == null) {
            DecodeTrace.log { "  clip skipped why=$reason" }
            return
        }
        // Any false return from keep is traced as too long, with the text length beside it.
        if (!ClipVault.keep(ime, single, System.currentTimeMillis())) {
            DecodeTrace.log { "  clip skipped why=long len=${single.length}" }
            return
        }
        val n = ClipVault.live(ime, System.currentTimeMillis()).size
        DecodeTrace.log { "  clip kept len=${single.length} n=$n" }
        if (active) refresh()
    }

    // ── clip pane ───────────────────────────────────────────────────

    /** Forget the pane without touching the container. */
    fun reset() { active = false; clipPaneView = null }

    fun open(src: String) {
        if (active) return
        // Private mode refuses the pane; with history off it opens on the opt-in offer.
        val intake = ClipIntake.paneFor(
            privateMode = ime.editorState.privateMode,
            historyOn = ime.config.clipHistory,
        )
        if (intake == ClipIntake.Pane.REFUSED) {
            DecodeTrace.log { "  clip pane refused why=private" }
            ime.commands.showSpacebarNotice(ime.getString(R.string.clips_private))
            return
        }
        // With no container, open returns before any other overlay is closed.
        val container = ime.containerView ?: return
        // one overlay at a time
        ime.emojiSearch.close("clips")
        ime.views.closeEmojiPicker()
        ime.autospace.cancel()
        ime.commit.finalizePendingWord()
        // The view is built once and reused on later opens; reset() drops it so the next open
        // builds a fresh one.
        val pane = clipPaneView ?: try {
            ClipPaneView(
                context = ime,
                rowPx = ime.views.dpToPx(52f),
                onPaste = { clip -> paste(clip) },
                onDelete = { clip -> delete(clip) },
                onClearAll = { clearAll() },
                onClose = { close("x") },
                onTurnOn = { turnOn() },
            ).also { clipPaneView = it }
        } catch (e: RuntimeException) {
            // a failed build must degrade, not crash the keyboard
            Log.w("TalrotixIME", "clip pane unavailable", e)
            return
        }
        pane.theme = KeyboardTheme.resolve(ime, ime.config.themeMode, ime.config.themeColor, ime.config.themeBrightness)
        pane.overBackdrop = ime.views.backdrop.bitmap != null
        container.showClipPane(pane, ime.views.dpToPx(KeyboardHeights.emojiSearchDp(ime.config.suggestionBarDp)))
        // active flips only after the pane is shown, so a throw in showClipPane leaves the pane
        // closed.
        active = true
        val n = refresh()
        DecodeTrace.log { "  clip pane open src=$src n=$n off=${intake == ClipIntake.Pane.OFFER}" }
    }

    fun close(why: String) {
        if (!active) return
        active = false
        ime.containerView?.hideClipPane(clipPaneView)
        DecodeTrace.log { "  clip pane close why=$why" }
    }

    fun toggle(src: String) {
        if (active) close("action") else open(src)
    }

    /** Shows the live clips, or the opt-in offer when history is off; returns the count shown. */
    private fun refresh(): Int {
        if (!ime.config.clipHistory) {
            clipPaneView?.showOffer()
            return 0
        }
        val clips = ClipVault.live(ime, System.currentTimeMillis())
        clipPaneView?.show(clips)
        return clips.size
    }

    /** Tap pastes the copy-time text. */
    private fun paste(clip: Clip) {
        val now = System.currentTimeMillis()
        // re-check privacy and liveness at paste time, not just at open time —
        // the user could have entered private mode with the pane open
        val live = !ime.editorState.privateMode &&
            ClipVault.live(ime, now).any { it.id == clip.id }
        if (!live) {
            DecodeTrace.log { "  clip paste refused" }
            // A refused paste redraws the pane so the stale clip drops out.
            refresh()
            return
        }
        // link cleaning applies to the pasted text only
        val text = if (ime.config.cleanLinksOnPaste) {
            LinkCleaner.clean(clip.text)
        } else {
            clip.text
        }
        // The pane is hidden before the text is pasted.
        close("paste")
        // Age is in whole seconds, so 90500 ms since copy traces as age_s=90.
        DecodeTrace.log { "  clip paste len=${text.length} age_s=${(now - clip.copiedAt) / 1000}" }
        ime.commands.pasteText(text)
    }

    /** Offer link: sets only the opt-in preference. */
    private fun turnOn() {
        ime.views.vibrateForKeyPress()
        // Only the preference is written here; this method neither registers the listener nor
        // redraws the pane.
        PreferenceManager.getDefaultSharedPreferences(ime)
            .edit()
            .putBoolean("pref_clip_history", true)
            .apply()
        DecodeTrace.log { "  clip history on src=pane" }
    }

    private fun delete(clip: Clip) {
        ClipVault.delete(ime, clip.id)
        val n = refresh()
        DecodeTrace.log { "  clip delete n=$n" }
    }

    private fun clearAll() {
        ClipVault.clear(ime, "pane")
        refresh()
    }

}
