/*
 * Lets the user pan and zoom the backdrop image separately for portrait and landscape keyboards,
 * then stores each frame as a fraction of the image in preferences. onCreate decodes either the
 * pending import or the stored day/night file and builds one frame per orientation slot. Those
 * frames come from a saved instance state, the stored crop, or a fresh opening frame. The view
 * edits only the shown slot, so show, save and onSaveInstanceState each copy the view's frame back
 * into frames before using it. Save commits a pending image first, then writes both crop keys in
 * one edit. onDestroy deletes an unsaved pending image.
 */
package com.talrotix.keyboard.settings

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.talrotix.keyboard.R
import com.talrotix.keyboard.ui.BackdropCrop
import com.talrotix.keyboard.ui.BackdropCropView

import kotlin.math.max
import kotlin.math.min

/**
 * Pan and zoom screen for the backdrop, portrait and landscape frames together.
 *
 * Two tabs choose which orientation's frame is being edited. Nothing is
 * written until Save is pressed.
 */
class BackdropCropActivity : AppCompatActivity() {

    /**
     * Left unset when the image fails to decode, which is why onSaveInstanceState checks
     * isInitialized.
     */
    private lateinit var crop: BackdropCropView

    /** One slot per orientation: 0 portrait, 1 landscape. */
    private val frames = arrayOfNulls<FloatArray>(2)
    private var shown = PORTRAIT
    private var night = false

    /** A newly imported image waits in the pending file until Save commits it. */
    private var pending = false
    /**
     * Set only after a successful save, so onDestroy keeps the pending file exactly then.
     */
    private var saved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.backdrop_crop_title)
        pending = intent.getBooleanExtra(EXTRA_PENDING, false)
        night = intent.getBooleanExtra(EXTRA_NIGHT, false)

        val file = if (pending) BackdropStore.pendingFile(this) else BackdropStore.file(this, night)
        // Running out of memory while decoding is handled like an unreadable file: a toast, then
        // the screen closes.
        val backdrop = try { BitmapFactory.decodeFile(file.path) } catch (e: OutOfMemoryError) { null }
        if (backdrop == null) {
            Toast.makeText(this, R.string.backdrop_failed, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        for (orientation in CROP_KEYS.indices) {
            // A pending image gets no stored crop, because the stored crop belongs to the image it
            // is about to replace, so the opening frame is computed from the new image's size.
            val stored = if (pending) null else
                BackdropCrop.parse(LookSets.view(sp, night).getString(CROP_KEYS[orientation], ""))
            // A rotation keeps whatever frame the first one settled on.
            frames[orientation] = savedInstanceState?.getFloatArray(CROP_KEYS[orientation])
                ?: BackdropCrop.opening(stored, backdrop.width, backdrop.height, keyboardAspect(orientation == LANDSCAPE))
        }
        // Without saved state, the tab that opens first matches the orientation the device is in
        // now.
        shown = savedInstanceState?.getInt(SHOWN_KEY)
            ?: if (ScreenOrientation.landscape(resources.configuration, sp)) LANDSCAPE else PORTRAIT
        // The loop above filled both slots, so the non-null assertion holds.
        crop = BackdropCropView(this, backdrop).apply { frame = frames[shown]!! }

        val density = resources.displayMetrics.density
        val padding = (16 * density).toInt()
        val hint = TextView(this).apply {
            setText(R.string.backdrop_crop_hint)
            setPadding(padding, padding, padding, padding / 2)
        }
        val tabs = RadioGroup(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(padding, 0, padding, 0)
            addView(RadioButton(context).apply { id = PORTRAIT_ID; setText(R.string.pref_size_portrait_title) })
            addView(RadioButton(context).apply { id = LANDSCAPE_ID; setText(R.string.pref_size_landscape_title) })
            check(if (shown == LANDSCAPE) LANDSCAPE_ID else PORTRAIT_ID)
            setOnCheckedChangeListener { _, id -> show(if (id == LANDSCAPE_ID) LANDSCAPE else PORTRAIT) }
        }
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(padding, padding / 2, padding, padding)
            addView(Button(context).apply {
                setText(android.R.string.cancel)
                setOnClickListener { finish() }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(context).apply {
                setText(R.string.backdrop_crop_save)
                setOnClickListener { save(backdrop.width, backdrop.height) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(hint)
            addView(tabs)
            addView(crop, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(buttons)
        })
    }

    private fun show(orientation: Int) {
        if (orientation == shown) return
        // The view holds only the shown slot's frame, so it is copied back before switching or the
        // edits would be lost.
        frames[shown] = crop.frame
        shown = orientation
        crop.frame = frames[shown]!!
    }

    private fun save(sourceWidth: Int, sourceHeight: Int) {
        // Edits to the visible tab reach frames only here, because show copies back only when
        // switching tabs.
        frames[shown] = crop.frame
        if (pending) {
            // The image is moved before any preference is written, so a failed move leaves the old
            // crop values untouched.
            if (!BackdropStore.commitPending(this, night)) {
                Toast.makeText(this, R.string.backdrop_failed, Toast.LENGTH_LONG).show()
                finish()
                return
            }
        }
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        // Both fractions are written in one edit.
        val edit = sp.edit()
        for (orientation in CROP_KEYS.indices) {
            val key = if (night) Prefs.nightTwin(CROP_KEYS[orientation]) else CROP_KEYS[orientation]
            edit.putString(key, BackdropCrop.format(
                BackdropCrop.fractionOf(frames[orientation]!!, sourceWidth, sourceHeight)))
        }
        if (pending)
            // A non-empty pref_backdrop is what BackdropStore.isSet requires, and a new timestamp
            // marks a newly committed image.
            edit.putString(look("pref_backdrop"), System.currentTimeMillis().toString())
        edit.apply()
        saved = true
        finish()
    }

    /** Width/height of the keyboard for one orientation. */
    private fun keyboardAspect(landscape: Boolean): Float {
        // Returns keyboard width over total keyboard height, and the total includes the suggestion
        // bar, drag handle and bottom padding converted from dp. For example, portrait on a
        // 1080×2400 screen with boardPx 600 and 60 dp of extras at density 2.5 gives 600 + 150 =
        // 750, so 1080 / 750 = 1.44.
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val metrics = resources.displayMetrics
        val shortEdge = min(metrics.widthPixels, metrics.heightPixels)
        val longEdge = max(metrics.widthPixels, metrics.heightPixels)
        val config = KeyboardConfig.from(sp, landscape)
        val widthPx = if (landscape) longEdge else shortEdge
        val heightPx = if (landscape) shortEdge else longEdge
        val targetPx = KeyboardHeights.targetPx(heightPx, metrics.density,
            if (landscape) config.heightPctLandscape else config.heightPct)
        val boardPx = KeyboardHeights.boardPx(targetPx, config.numberRow)
        val keyboardH = boardPx + (KeyboardHeights.barDp(config.suggestionBarDp, config.recentWords) +
            config.dragHandleDp + config.bottomPadDp) * metrics.density
        // The floor of 1 px keeps the division finite if the computed height is zero or negative.
        return widthPx / keyboardH.coerceAtLeast(1f)
    }

    /** The key as seen by the day or night variant being edited. */
    private fun look(key: String): String = if (night) Prefs.nightTwin(key) else key

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Because of the early return, nothing is stored, and a recreated activity decodes the
        // file and rebuilds the frames again.
        if (!::crop.isInitialized) return // the image failed to decode
        frames[shown] = crop.frame
        for (orientation in frames.indices)
            frames[orientation]?.let { outState.putFloatArray(CROP_KEYS[orientation], it) }
        outState.putInt(SHOWN_KEY, shown)
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    /**
     * isFinishing is true only when the screen is leaving for good, so a rotation keeps the
     * pending file for the recreated activity.
     */
    override fun onDestroy() {
        // A pending image must not outlive a crop that was never saved.
        if (isFinishing && pending && !saved) BackdropStore.dropPending(this)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_PENDING = "pending"
        const val EXTRA_NIGHT = "night"
        private const val SHOWN_KEY = "shown"
        /**
         * These slot numbers index both frames and CROP_KEYS.
         */
        private const val PORTRAIT = 0
        private const val LANDSCAPE = 1

        // Radio-button ids, kept apart from the orientation slots 0 and 1.
        private const val PORTRAIT_ID = 1
        private const val LANDSCAPE_ID = 2

        /** Crop preference keys, indexed by orientation slot. */
        private val CROP_KEYS = arrayOf("pref_backdrop_crop", "pref_backdrop_crop_landscape")
    }
}
