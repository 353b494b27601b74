/*
 * Runs a first-run setup guide in one activity that moves between SetupSteps.Step values, and
 * keeps the current step and a finished flag in the default shared preferences. onCreate builds
 * the whole screen in code: a counter and a note on top, one body slot where a scroll view for
 * plain steps overlaps a fragment host, and a back/skip/next bar. Every move goes through go(),
 * which saves the step and calls show() to swap the body, title and buttons. Step order and button
 * rules come from SetupSteps calls that receive the live IME enabled/selected state, which
 * refresh() rereads whenever the user returns from system settings or the picker.
 */
package com.talrotix.keyboard.onboarding

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.talrotix.keyboard.R
import com.talrotix.keyboard.settings.KeyboardPrefsFragment
import com.talrotix.keyboard.settings.SettingsActivity

/**
 * First-run setup guide. The IME steps, the tutor step and the finish
 * screen use plain views built here; each preference step shows one
 * [KeyboardPrefsFragment] in a single fragment slot. The current step is
 * saved so a relaunch resumes where the user left off.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Holds "pref_setup_step" (a Step name) and "pref_setup_done" (the finished flag); it and the
     * other lateinit views are set in onCreate before the first go().
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var host: FrameLayout
    private lateinit var plain: ScrollView
    private lateinit var counter: TextView
    private lateinit var note: TextView
    private lateinit var back: Button
    private lateinit var next: Button
    private lateinit var skip: Button
    /**
     * Starts as ENABLE, but onCreate always replaces it through go() or returns early via
     * restart(), which also calls go().
     */
    private var step = SetupSteps.Step.ENABLE
    /**
     * These status lines exist only while a plain body that shows them is on screen; show() nulls
     * them so refresh() never writes to detached views.
     */
    private var enableLine: TextView? = null
    private var selectLine: TextView? = null
    /**
     * 16dp in pixels, truncated by toInt: density 2.625 gives 42 px, and the note gets half of
     * that as top padding.
     */
    private var pad = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        pad = (16 * resources.displayMetrics.density).toInt()
        counter = TextView(this)
        note = TextView(this).apply { setPadding(0, pad / 2, 0, 0) }
        plain = ScrollView(this)
        // The container id is what fragment transactions and findFragmentById in show() target.
        host = FrameLayout(this).apply { id = R.id.setup_body }

        back = Button(this).apply {
            setText(R.string.setup_back)
            setOnClickListener {
                // back() yields null when there is no earlier step, and ?.let then skips the move.
                SetupSteps.back(step, isImeEnabled(), isImeSelected())?.let(::go)
            }
        }
        skip = Button(this).apply {
            setText(R.string.setup_skip)
            // Skip jumps straight to DONE, which go() also records as finished.
            setOnClickListener { go(SetupSteps.Step.DONE) }
        }
        next = Button(this).apply {
            setOnClickListener {
                // Checked again on click because the IME state may have changed since showButtons
                // last enabled the button.
                if (SetupSteps.canGoNext(step, isImeEnabled(), isImeSelected())) {
                    go(SetupSteps.next(step))
                }
            }
        }

        // Plain body and preference host share one slot; only one is
        // ever visible (see show()).
        val body = FrameLayout(this).apply {
            addView(plain, matchParent())
            addView(host, matchParent())
        }
        val bottomBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(back)
            addView(skip)
            // A zero-width spacer with weight 1 takes the free width and pushes next to the right
            // edge.
            addView(View(context), LinearLayout.LayoutParams(0, 0, 1f))
            addView(next)
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(counter)
            addView(note)
            // Height 0 with weight 1 gives the body all vertical space left after the counter,
            // note and bar.
            addView(body, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bottomBar)
        }
        setContentView(root)

        // A fresh launch with EXTRA_RESTART starts the guide over;
        // otherwise the saved step decides where to resume.
        if (savedInstanceState == null && intent?.getBooleanExtra(EXTRA_RESTART, false) == true) {
            // The savedInstanceState check stops a configuration change, which keeps the same
            // intent, from restarting the guide each time.
            restart()
            return
        }
        val saved = prefs.getString("pref_setup_step", null)
        // A true result is written back so settle() in refresh() and later launches read it
        // directly.
        val completed = SetupSteps.finished(saved, prefs.getBoolean("pref_setup_done", false), isUpgrade())
        if (completed) prefs.edit().putBoolean("pref_setup_done", true).apply()
        go(SetupSteps.start(isImeEnabled(), isImeSelected(), saved, completed, isUpgrade()))
    }

    // Clears the finished flag and runs the guide again from the first choice.
    private fun restart() {
        // The flag is cleared before go() so refresh() passes settle() a not-finished guide;
        // start() is given FIRST_CHOICE's name and false for completed and upgrade, as if nothing
        // were saved beyond that step.
        prefs.edit().putBoolean("pref_setup_done", false).apply()
        go(SetupSteps.start(isImeEnabled(), isImeSelected(),
            SetupSteps.FIRST_CHOICE.name, false, false))
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus comes back when a system dialog such as the input method picker closes, which need
        // not trigger onResume.
        if (hasFocus) refresh()
    }

    // ---- navigation ----

    private fun refresh() {
        val enabled = isImeEnabled()
        val selected = isImeSelected()
        enableLine?.text = stepLabel(R.string.onboarding_step1, enabled)
        selectLine?.text = stepLabel(R.string.onboarding_step2, selected)
        // Moving only when settle() picks a different step avoids rebuilding the body or replacing
        // the fragment on every resume.
        val shown = SetupSteps.settle(step, enabled, selected,
            prefs.getBoolean("pref_setup_done", false))
        if (shown != step) go(shown) else showButtons(enabled, selected)
    }

    private fun go(to: SetupSteps.Step) {
        // fragment transactions must not run once the state is saved
        if (supportFragmentManager.isStateSaved) return
        // An early return leaves both step and prefs untouched. Below, the first apply is Kotlin's
        // scope function on the editor, and the trailing apply() writes asynchronously.
        step = to
        prefs.edit().putString("pref_setup_step", to.name).apply {
            // reaching DONE marks the setup as finished
            if (to == SetupSteps.Step.DONE) putBoolean("pref_setup_done", true)
        }.apply()
        show(to)
    }

    /** Shows [s]: plain UI, or one preference step's KeyboardPrefsFragment. */
    private fun show(s: SetupSteps.Step) {
        setTitle(getString(titleOf(s)))
        val n = SetupSteps.number(s)
        // Unnumbered steps return 0 and hide the counter; for n = 2 and a NUMBERED size of 5,
        // setup_step is formatted with 2 and 5.
        counter.text = if (n > 0) getString(R.string.setup_step, n, SetupSteps.NUMBERED.size) else ""
        counter.visibility = if (n > 0) View.VISIBLE else View.GONE
        // noteOf gives 0 for DONE, and takeIf keeps getString from being called with that 0.
        note.setText(noteOf(s).takeIf { it != 0 }?.let(::getString) ?: "")
        note.visibility = if (noteOf(s) != 0) View.VISIBLE else View.GONE
        // plainBody sets them again when the new step has status lines.
        enableLine = null
        selectLine = null
        val screen = s.prefScreen
        val existing = supportFragmentManager.findFragmentById(R.id.setup_body)
        if (screen != null) {
            plain.removeAllViews()
            plain.visibility = View.GONE
            host.visibility = View.VISIBLE
            // Fragments are tagged with their screen, so a matching tag means this screen is
            // already showing, for example after recreation, and it is kept with its state instead
            // of replaced.
            if (existing?.tag != screen) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.setup_body, KeyboardPrefsFragment.forSetup(screen), screen)
                    .commit()
            }
        } else {
            // Plain step (IME steps, tutor, finish): built in code.
            if (existing != null) {
                // Removed so the hidden host holds no fragment and findFragmentById finds nothing
                // stale on the next preference step.
                supportFragmentManager.beginTransaction().remove(existing).commit()
            }
            host.visibility = View.GONE
            plain.visibility = View.VISIBLE
            plain.removeAllViews()
            plain.addView(plainBody(s))
        }
        showButtons(isImeEnabled(), isImeSelected())
    }

    private fun showButtons(enabled: Boolean, selected: Boolean) {
        val isDone = step == SetupSteps.Step.DONE
        // INVISIBLE rather than GONE keeps back's space, so skip does not shift when back
        // disappears.
        back.visibility = if (!isDone && SetupSteps.back(step, enabled, selected) != null)
            View.VISIBLE else View.INVISIBLE
        skip.visibility = if (isDone) View.GONE else View.VISIBLE
        next.visibility = if (isDone) View.GONE else View.VISIBLE
        next.setText(if (step == SetupSteps.Step.TUTOR) R.string.setup_finish else R.string.setup_next)
        next.isEnabled = SetupSteps.canGoNext(step, enabled, selected)
    }

    // ---- plain body (IME steps, tutor, finish), plain widgets only ----

    private fun plainBody(s: SetupSteps.Step): View {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Creates a padded line, adds it to box and returns it, so callers can keep it as a status
        // line or set its text.
        fun line(): TextView = TextView(this).apply { setPadding(0, pad, 0, 0) }.also(box::addView)
        fun button(textId: Int, onClick: () -> Unit) {
            box.addView(Button(this).apply { setText(textId); setOnClickListener { onClick() } })
        }
        // The user enables the keyboard in the system list; refresh() sees the change on return.
        fun openList() { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }
        fun openPicker() { (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker() }
        fun startTutor() { startActivity(Intent(this, TutorActivity::class.java)) }

        // The else branch builds the finish screen and any other step that show() sends here
        // without a prefScreen.
        when (s) {
            SetupSteps.Step.ENABLE -> {
                enableLine = line(); button(R.string.onboarding_enable, ::openList)
            }
            SetupSteps.Step.SELECT -> {
                selectLine = line(); button(R.string.onboarding_select, ::openPicker)
            }
            SetupSteps.Step.TUTOR -> {
                button(R.string.setup_tutor_start, ::startTutor)
            }
            else -> {
                enableLine = line(); button(R.string.onboarding_enable, ::openList)
                selectLine = line(); button(R.string.onboarding_select, ::openPicker)
                line().setText(R.string.onboarding_step3)
                box.addView(EditText(this).apply { hint = getString(R.string.onboarding_test_hint) })
                // the tutor can be reopened from the finish screen
                button(R.string.tutor_title, ::startTutor)
                // Opens the full settings screen, separate from this guide.
                button(R.string.onboarding_open_settings) { startActivity(Intent(this, SettingsActivity::class.java)) }
                // a finished user can replay the whole guide end to end
                button(R.string.setup_again, ::restart)
            }
        }
        // label the status lines with the current IME state
        enableLine?.text = stepLabel(R.string.onboarding_step1, isImeEnabled())
        // Labels use the live state at build time; refresh() updates them later.
        selectLine?.text = stepLabel(R.string.onboarding_step2, isImeSelected())
        return box
    }

    /**
     * Returns new params on each call because one LayoutParams object belongs to one view.
     */
    private fun matchParent() = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    private fun titleOf(s: SetupSteps.Step) = when (s) {
        SetupSteps.Step.ENABLE -> R.string.setup_enable_title
        SetupSteps.Step.SELECT -> R.string.setup_select_title
        SetupSteps.Step.TUTOR -> R.string.tutor_title
        SetupSteps.Step.LANGUAGES -> R.string.setup_languages_title
        SetupSteps.Step.HEIGHT -> R.string.setup_height_title
        SetupSteps.Step.SPACING -> R.string.setup_spacing_title
        SetupSteps.Step.THEME -> R.string.setup_theme_title
        SetupSteps.Step.DONE -> R.string.setup_done_title
    }

    private fun noteOf(s: SetupSteps.Step) = when (s) {
        SetupSteps.Step.ENABLE -> R.string.setup_enable_note
        SetupSteps.Step.SELECT -> R.string.setup_select_note
        SetupSteps.Step.TUTOR -> R.string.setup_tutor_note
        SetupSteps.Step.LANGUAGES -> R.string.setup_languages_note
        SetupSteps.Step.HEIGHT -> R.string.setup_height_note
        SetupSteps.Step.SPACING -> R.string.setup_spacing_note
        SetupSteps.Step.THEME -> R.string.setup_theme_note
        SetupSteps.Step.DONE -> 0
    }

    /**
     * When done is true, the label is passed as the argument of onboarding_step_done; otherwise it
     * is returned unchanged.
     */
    private fun stepLabel(labelRes: Int, done: Boolean): String {
        val label = getString(labelRes)
        return if (done) getString(R.string.onboarding_step_done, label) else label
    }

    /**
     * True only for a version-to-version upgrade — NOT a fresh install,
     * where firstInstallTime == lastUpdateTime.
     */
    private fun isUpgrade(): Boolean = try {
        val info = packageManager.getPackageInfo(packageName, 0)
        info.lastUpdateTime != info.firstInstallTime
    } catch (_: PackageManager.NameNotFoundException) {
        // A failed lookup of this package counts as not an upgrade.
        false
    }

    private fun isImeEnabled(): Boolean {
        // A missing service is reported as not enabled.
        val imm = getSystemService(InputMethodManager::class.java) ?: return false
        // Any enabled input method from this package counts.
        return imm.enabledInputMethodList.any { it.packageName == packageName }
    }

    private fun isImeSelected(): Boolean {
        val selected = try {
            // DEFAULT_INPUT_METHOD holds the current IME's component id, which starts with its
            // package name, so startsWith below tests that prefix.
            Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        } catch (_: SecurityException) {
            // A denied read counts as not selected.
            return false
        }
        return selected?.startsWith(packageName) == true
    }

    companion object {
        /**
         * Boolean extra read only on a fresh creation; true restarts the guide from the first
         * choice.
         */
        const val EXTRA_RESTART = "com.talrotix.keyboard.onboarding.RESTART"
    }
}
