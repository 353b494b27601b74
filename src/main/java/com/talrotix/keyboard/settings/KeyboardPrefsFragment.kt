/*
 * Inflates one settings screen and then binds rows by key to dialogs, intents and listeners; each
 * binding goes through row(), which returns null for keys that are not on the current screen, so
 * every screen can run the same setup code. onResume refreshes the summaries that depend on state
 * outside the stored values: the dictation app, the backdrop image, and the list of changed
 * settings. Two fields carry state between calls: backdropNight is set in backdropMenu and read
 * when the image picker returns, and pendingReveal holds a reveal that was asked for before the
 * view existed. Picking a backdrop runs in order: the picker, then a background import, then the
 * crop activity.
 */
package com.talrotix.keyboard.settings

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.talrotix.keyboard.R
import com.talrotix.keyboard.ime.DictationHandoff
import com.talrotix.keyboard.keys.ShortcutSet
import com.talrotix.keyboard.onboarding.MainActivity
import java.io.IOException
import java.time.LocalDateTime
import kotlin.concurrent.thread

/**
 * One screen of settings: the root of R.xml.keyboard_prefs, one of its nested screens, or a
 * setup screen of R.xml.setup_prefs ([forSetup]). Rows that need more than a stored value are
 * bound here by key.
 */
class KeyboardPrefsFragment : PreferenceFragmentCompat() {

    /**
     * Looked up on every access; the `!!` throws if the preference manager holds no shared
     * preferences.
     */
    private val prefs get() = preferenceManager.sharedPreferences!!
    /**
     * The picker result carries only the Uri, so this records which set (day or night) the chosen
     * image is for.
     */
    private var backdropNight = false
    /**
     * Set by reveal() while there is no view yet; onViewCreated consumes it once and clears it.
     */
    private var pendingReveal: String? = null
    /**
     * Registered as a field initializer because AndroidX requires launchers to be registered
     * before the fragment is created. A null uri, as when nothing is picked, is ignored.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importBackdrop(uri)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // With no arguments, or no ARG_XML, the main tree is used; rootKey comes from
        // ARG_PREFERENCE_ROOT and selects the nested screen.
        setPreferencesFromResource(arguments?.getInt(ARG_XML, R.xml.keyboard_prefs) ?: R.xml.keyboard_prefs, rootKey)
        for (kind in NOW_PATTERNS) row(kind)?.let { r ->
            showPattern(r)
            r.setOnPreferenceClickListener { patternDialog(r); true }
        }
        // Symbol pages 1 and 2. The summary object is called once now and also handed to the
        // dialog, so the summary updates after an edit.
        for (page in 1..2) row(SymbolRowsDialog.key(page))?.let { r ->
            val refresh = SymbolRowSummary(r, requireContext(), prefs, page)
            refresh()
            r.setOnPreferenceClickListener { SymbolRowsDialog.show(requireContext(), prefs, page, r.title, refresh); true }
        }
        // Both rows share one dialog; shortcutsDialog tells them apart by r.key.
        for (key in listOf("pref_bar_actions", "pref_menu_actions")) row(key)?.setOnPreferenceClickListener {
            shortcutsDialog(it); true
        }
        // A row with an intent starts that intent when it is tapped, so these rows need no click
        // listener.
        row("pref_dictation_get")?.intent = Intent(Intent.ACTION_VIEW, Uri.parse(DictationHandoff.SUGGESTED_URL))
        row("pref_dictation_get_futo")?.intent = Intent(Intent.ACTION_VIEW, Uri.parse(DictationHandoff.FUTO_URL))
        row("pref_dictation_ime_settings")?.intent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
        row("pref_setup_again")?.intent = Intent(requireContext(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_RESTART, true)
        // A screen with no rows does not open on its own; its rows are filled once it is shown.
        row(CHANGED)?.setOnPreferenceClickListener {
            (activity as SettingsActivity).onPreferenceStartScreen(this, it as PreferenceScreen)
        }
        // Binds the day row "pref_backdrop_image" and the night row "pref_backdrop_image_night".
        for (night in listOf(false, true)) row(BACKDROP_ROW + if (night) "_night" else "")?.setOnPreferenceClickListener {
            backdropMenu(night); true
        }
        findPreference<SwitchPreferenceCompat>("pref_look_sets")?.let { sets ->
            sets.setOnPreferenceChangeListener { _, on ->
                // Night values start as a copy of the day set, the image included.
                if (on == true && LookSets.seed(prefs)) BackdropStore.copyDayToNight(requireContext())
                // The listener runs before the new value is stored, so the new value is passed in
                // rather than read from sets.isChecked; returning true accepts it.
                showLook(on == true)
                true
            }
            // Tapping a header shows or hides its group of rows.
            for ((header, rows) in LookGroups.GROUPS) row(header)?.setOnPreferenceClickListener {
                row(rows)?.let { it.isVisible = !it.isVisible }
                true
            }
            showLook(sets.isChecked)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so changes made in other apps or in the crop
        // activity show up.
        refreshRows()
    }

    private fun refreshRows() {
        // Names the found dictation app by its label, or says that none was found.
        row("pref_dictation_status")?.summary = DictationHandoff.find(requireContext())?.let {
            getString(R.string.pref_dictation_status_found, it.info.loadLabel(requireContext().packageManager))
        } ?: getString(R.string.pref_dictation_status_none)
        // No summary when an image is set; otherwise the "none" text.
        for (night in listOf(false, true)) row(BACKDROP_ROW + if (night) "_night" else "")?.summary =
            if (BackdropStore.isSet(requireContext(), prefs, night)) null else getString(R.string.backdrop_none)
        // The changed list is rebuilt on each resume, so values edited on other screens are
        // reflected.
        if (preferenceScreen.key == CHANGED) fillChanged(preferenceScreen)
    }

    private fun row(key: String): Preference? = findPreference(key)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pendingReveal?.let { pendingReveal = null; reveal(it) }
    }

    /** Scrolls to the row [key] and flashes it, once the list is shown. */
    fun reveal(key: String) {
        // Called, for example, right after a fragment transaction, before the view exists; the key
        // is then kept for onViewCreated.
        if (view == null) { pendingReveal = key; return }
        val target = row(key) ?: return
        scrollToPreference(target)
        // After the scroll has been laid out.
        listView.postDelayed({
            val position = (listView.adapter as? PreferenceGroup.PreferencePositionCallback)
                ?.getPreferenceAdapterPosition(target) ?: return@postDelayed
            val rowView = listView.findViewHolderForAdapterPosition(position)?.itemView ?: return@postDelayed
            val flash = ColorDrawable(FLASH)
            // A translucent overlay laid over the row as its foreground; the animator fades it
            // from alpha 255 to 0 over 1.5 s.
            rowView.foreground = flash
            ObjectAnimator.ofInt(flash, "alpha", 255, 0).apply {
                duration = 1500
                addListener(FlashAnimatorListener(rowView))
                start()
            }
        }, REVEAL_DELAY_MS)
    }

    // ---- look: day and night sets ----

    private fun showLook(sets: Boolean) {
        val night = LookSets.systemNight(resources.configuration.uiMode)
        for ((header, rows) in LookGroups.GROUPS) {
            row(header)?.isVisible = sets
            // With sets off, the headers are hidden and only DAY_ROWS is shown. With sets on, each
            // group's starting visibility depends on whether the system is in night mode.
            row(rows)?.isVisible = if (sets) LookGroups.startsOpen(rows, night) else rows == LookGroups.DAY_ROWS
        }
    }

    private fun backdropMenu(night: Boolean) {
        val ctx = requireContext()
        val set = BackdropStore.isSet(ctx, prefs, night)
        // With an image set, the menu offers change, adjust and remove; with none, it offers only
        // set.
        val items = if (set) listOf(R.string.backdrop_change, R.string.backdrop_adjust, R.string.backdrop_remove)
        else listOf(R.string.backdrop_set)
        AlertDialog.Builder(ctx).setTitle(R.string.backdrop_title)
            .setItems(items.map(::getString).toTypedArray()) { _, which ->
                when (items[which]) {
                    // pending = false crops the stored image; the import path passes true for a
                    // freshly imported one.
                    R.string.backdrop_adjust -> startActivity(cropIntent(night, pending = false))
                    R.string.backdrop_remove -> {
                        BackdropStore.remove(ctx, night)
                        prefs.edit().apply {
                            // Drops the image's stored keys, or their night twins for the night
                            // set, so the set returns to its defaults.
                            for (key in BACKDROP_KEYS) remove(if (night) Prefs.nightTwin(key) else key)
                        }.apply()
                        refreshRows()
                    }
                    else -> {
                        // Must be set before launch; importBackdrop reads it when the picker
                        // returns.
                        backdropNight = night
                        pickImage.launch("image/*")
                    }
                }
            }.show()
    }

    private fun cropIntent(night: Boolean, pending: Boolean) = Intent(requireContext(), BackdropCropActivity::class.java)
        .putExtra(BackdropCropActivity.EXTRA_PENDING, pending)
        .putExtra(BackdropCropActivity.EXTRA_NIGHT, night)

    private fun importBackdrop(uri: Uri) {
        // The application context is used because the worker thread may outlive the fragment.
        val ctx = requireContext().applicationContext
        // Read now, on the main thread, so a later menu choice cannot change which set this import
        // targets.
        val night = backdropNight
        val metrics = resources.displayMetrics
        thread {
            val ok = try {
                // Bounded by the longer screen side, so the result does not depend on the current
                // orientation.
                BackdropStore.import(ctx, uri, maxOf(metrics.widthPixels, metrics.heightPixels)); true
            } catch (e: IOException) { false }
            // activity?. drops the result if the fragment has been detached by then.
            activity?.runOnUiThread {
                if (ok) startActivity(cropIntent(night, pending = true))
                else Toast.makeText(ctx, R.string.backdrop_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    // ---- date and time patterns ----

    private fun showPattern(r: Preference) {
        // A missing or blank pattern shows the "none" text.
        r.summary = prefs.getString(r.key, null)?.takeIf { it.isNotBlank() } ?: getString(R.string.pref_now_pattern_none)
    }

    private fun patternDialog(r: Preference) {
        val ctx = requireContext()
        val edit = EditText(ctx).apply { isSingleLine = true; setText(prefs.getString(r.key, "")) }
        val line = TextView(ctx)
        // The preview is drawn once now and again on every edit.
        edit.addTextChangedListener(NowPreviewWatcher(line, this, edit))
        showNowPreview(line, this, edit)
        // 20 dp in px; the top padding is half that.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(edit)
            addView(line)
            addView(TextView(ctx).apply { setText(R.string.pref_now_pattern_help); setPadding(0, pad / 2, 0, 0) })
        }
        AlertDialog.Builder(ctx).setTitle(r.title).setView(body)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val typed = edit.text.toString()
                // A blocked pattern is not kept; a blank one clears the custom pattern.
                if (typed.isBlank()) prefs.edit().remove(r.key).apply()
                else if (NowPattern.usable(typed)) prefs.edit().putString(r.key, typed).apply()
                // Runs in every case, including when a blocked pattern was not saved.
                showPattern(r)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ---- bar and menu shortcuts ----

    private fun shortcutsDialog(r: Preference) {
        val ctx = requireContext()
        val config = KeyboardConfig.from(prefs, false)
        // The starting selection comes from the config; the order comes from the string stored
        // under the row key plus "_order".
        val set = ShortcutSet.from(
            if (r.key == "pref_bar_actions") config.barActions else config.menuActions,
            prefs.getString(r.key + ORDER, null),
        )
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Rebuilds every row after each toggle or move, so the order shown and each button's
        // enabled state match the set.
        fun fill() {
            box.removeAllViews()
            box.addView(TextView(ctx).apply { setText(R.string.shortcut_set_intro) })
            for ((action, on) in set.rows()) box.addView(LinearLayout(ctx).apply {
                addView(CheckBox(ctx).apply {
                    setText(ActionLabels.labelRes(action))
                    isChecked = on
                    setOnClickListener { set.toggle(action); fill() }
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // Up moves by -1 and down by +1; a button is disabled when set.canMove rejects
                // that move.
                for ((label, delta) in listOf(R.string.shortcut_move_up to -1, R.string.shortcut_move_down to 1)) {
                    addView(Button(ctx).apply {
                        setText(label)
                        isEnabled = set.canMove(action, delta)
                        setOnClickListener { set.move(action, delta); fill() }
                    })
                }
            })
        }
        fill()
        // The edits live only in set, so Cancel discards them; OK stores both the selection and
        // the order.
        AlertDialog.Builder(ctx).setTitle(r.title).setView(ScrollView(ctx).apply { addView(box) })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                prefs.edit().putStringSet(r.key, set.selection()).putString(r.key + ORDER, set.order()).apply()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ---- changed settings ----

    private fun fillChanged(screen: PreferenceGroup) {
        val ctx = requireContext()
        // Cleared first, so repeated calls from onResume or a reset do not add duplicate rows.
        screen.removeAll()
        // Inflating through a recorder collects every row's XML default without touching the prefs.
        val recorder = DefaultsRecorder()
        // A separate manager with the recorder as its data store lets inflation read every row's
        // default into recorder.seen instead of touching the prefs.
        val tree = PreferenceManager(ctx).run {
            preferenceDataStore = recorder
            inflateFromResource(ctx, R.xml.keyboard_prefs, null)
        }
        val changed = ChangedSettings.changed(SettingsIndex.entries(tree), recorder.seen, prefs.all)
        // A placeholder row that cannot be tapped when nothing differs from its default.
        if (changed.isEmpty()) screen.addPreference(Preference(ctx).apply {
            setTitle(R.string.pref_changed_none); isSelectable = false; isIconSpaceReserved = false
        })
        for (entry in changed) screen.addPreference(Preference(ctx).apply {
            title = entry.title
            isIconSpaceReserved = false
            summary = getString(R.string.pref_changed_in, entry.screenTitle) +
                if (ChangedSettings.resettable(entry.key)) "" else "\n" + getString(R.string.pref_changed_managed)
            setOnPreferenceClickListener { changedDialog(entry); true }
        })
    }

    private fun changedDialog(entry: SettingsIndex.Entry) {
        // "Open" starts SettingsActivity with the row's screen and key, which opens that screen
        // and flashes the row.
        val builder = AlertDialog.Builder(requireContext()).setTitle(entry.title)
            .setNeutralButton(R.string.pref_changed_open) { _, _ ->
                startActivity(Intent(requireContext(), SettingsActivity::class.java)
                    .putExtra(SettingsActivity.EXTRA_SCREEN, entry.screen)
                    .putExtra(SettingsActivity.EXTRA_REVEAL, entry.key))
            }
            .setNegativeButton(android.R.string.cancel, null)
        // Reset is offered only for resettable keys; removing the key restores its XML default,
        // and the list is rebuilt.
        if (ChangedSettings.resettable(entry.key)) builder.setPositiveButton(R.string.pref_changed_reset) { _, _ ->
            prefs.edit().remove(entry.key).apply()
            fillChanged(preferenceScreen)
        }
        builder.show()
    }

    companion object {
        private const val ARG_XML = "com.talrotix.keyboard.settings.XML"
        private const val CHANGED = "pref_group_changed"
        private const val BACKDROP_ROW = "pref_backdrop_image"
        private const val ORDER = "_order"
        private const val FLASH = 0x6680B0FF
        private const val REVEAL_DELAY_MS = 200L
        private val BACKDROP_KEYS = listOf("pref_backdrop", "pref_backdrop_crop", "pref_backdrop_crop_landscape")
        private val NOW_PATTERNS = listOf("pref_date_pattern", "pref_time_pattern", "pref_stamp_pattern")

        /** One screen of R.xml.setup_prefs, for the setup guide. */
        fun forSetup(screen: String) = KeyboardPrefsFragment().apply {
            // ARG_PREFERENCE_ROOT is read by PreferenceFragmentCompat as the root key; ARG_XML
            // selects the setup tree.
            arguments = bundleOf(ARG_PREFERENCE_ROOT to screen, ARG_XML to R.xml.setup_prefs)
        }

        /** A screen of R.xml.keyboard_prefs; null [screen] is the root. */
        fun forScreen(screen: String?) = KeyboardPrefsFragment().apply {
            // With no ARG_XML, the main tree is inflated.
            arguments = bundleOf(ARG_PREFERENCE_ROOT to screen)
        }

        /** Renders the pattern typed in [edit] into [line], or says what is wrong with it. */
        fun showNowPreview(line: TextView, fragment: KeyboardPrefsFragment, edit: EditText) {
            val typed = edit.text.toString()
            val problem = NowPattern.problem(typed)
            // The preview is formatted with the current time, even when the pattern has a problem.
            val preview = fragment.getString(R.string.pref_now_pattern_preview, NowPattern.format(typed, LocalDateTime.now()))
            val note = problem?.let {
                fragment.getString(when (it) {
                    NowPattern.Problem.EMPTY -> R.string.pref_now_problem_empty
                    NowPattern.Problem.NO_FIELD -> R.string.pref_now_problem_no_field
                    NowPattern.Problem.LETTERS_AS_TEXT -> R.string.pref_now_problem_letters
                    NowPattern.Problem.TWELVE_HOUR_NO_MARK -> R.string.pref_now_problem_twelve_hour
                    NowPattern.Problem.OPEN_QUOTE -> R.string.pref_now_problem_open_quote
                })
            }
            // No problem shows only the preview; a blocking problem shows only the note; a
            // non-blocking problem shows the preview, then the note on the next line.
            line.text = when {
                note == null -> preview
                // note is non-null only when problem is non-null, so the `!!` holds here.
                problem!!.blocking -> note
                else -> preview + "\n" + note
            }
        }
    }
}
