/*
 * Runs a short typing tutorial over the fixed STEPS list, with index as its only state. onCreate
 * builds a column of counter, hint, field and skip button, and then calls show for the saved or
 * first step. Each move forward goes through show: typing the step's text in the field triggers
 * it, and so does the skip button. show updates the texts and clears the field, then hands
 * GhostPath the strokes of the step's text. Past the last step, show disables the field and clears
 * GhostPath; onDestroy clears GhostPath as well.
 */
package com.talrotix.keyboard.onboarding

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.talrotix.keyboard.R
import com.talrotix.keyboard.ui.GhostPath

/**
 * Typing practice: numbered steps, each a text to type in the field with a hint on how, while the
 * keyboard draws the strokes of the text through [GhostPath]. Typing the text moves on.
 */
class TutorActivity : AppCompatActivity() {

    /**
     * hint is a string resource id; text is both what must be typed and what the strokes are drawn
     * for.
     */
    private class Step(val hint: Int, val text: String)

    private lateinit var counter: TextView
    private lateinit var hint: TextView
    private lateinit var field: EditText
    /**
     * Runs from 0 to STEPS.size, where STEPS.size means every step is done.
     */
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.tutor_title)
        // 16dp in pixels; at density 2.0 this is 32, and the hint gets half of it above and below.
        val pad = (16 * resources.displayMetrics.density).toInt()
        counter = TextView(this)
        hint = TextView(this).apply { setPadding(0, pad / 2, 0, pad / 2) }
        field = EditText(this).apply { setHint(R.string.tutor_field_hint) }
        // Skipping from the last step calls show(STEPS.size), which is the finished state.
        val skip = Button(this).apply { setText(R.string.tutor_skip); setOnClickListener { show(index + 1) } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(counter)
            addView(hint)
            addView(field)
            addView(skip)
        })
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Once finished, index equals STEPS.size, getOrNull gives null and edits are
                // ignored.
                val step = STEPS.getOrNull(index) ?: return
                // Surrounding spaces and case are ignored, so "Hello " passes "hello". The empty
                // text that show's field.setText("") sends back here matches no step, so one match
                // advances only once.
                if (s.toString().trim().equals(step.text, ignoreCase = true)) show(index + 1)
            }
        })
        // A fresh start begins at step 0; after a rotation, the saved index is restored.
        show(savedInstanceState?.getInt(STATE_STEP) ?: 0)
    }

    private fun show(at: Int) {
        // Only the upper end is capped, so any index past the end becomes the finished state.
        index = at.coerceAtMost(STEPS.size)
        val step = STEPS.getOrNull(index)
        if (step == null) {
            counter.setText(R.string.tutor_well_done)
            hint.text = ""
            field.isEnabled = false
            GhostPath.clear()
            return
        }
        // The counter is 1-based: index 2 of five steps reads as step 3 of 5, followed by the
        // text.
        counter.text = getString(R.string.tutor_step, index + 1, STEPS.size, step.text)
        hint.setText(step.hint)
        field.setText("")
        GhostPath.show(strokes(step.text))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets a recreated activity resume at the same step.
        outState.putInt(STATE_STEP, index)
    }

    override fun onDestroy() {
        // Cleared here as well, so the strokes do not outlive the screen even when the steps were
        // not finished.
        GhostPath.clear()
        super.onDestroy()
    }

    companion object {
        private const val STATE_STEP = "step"
        /**
         * Letters counted as the left half; every other character, digits and punctuation
         * included, counts as the right half.
         */
        private const val LEFT_HAND = "qwertasdfgzxcvb"
        private val STEPS = listOf(
            Step(R.string.tutor_hint_swipe_and_tap, "hello"),
            Step(R.string.tutor_hint_two_swipes, "good day"),
            Step(R.string.tutor_hint_alternate, "work"),
            Step(R.string.tutor_hint_one_thumb, "face"),
            Step(R.string.tutor_hint_mixed, "see you soon"),
        )

        /** Each word as strokes, one for each run of letters on the same half of the keyboard. */
        internal fun strokes(text: String): List<GhostPath.Stroke> = text.split(' ').flatMap { word ->
            val runs = mutableListOf<GhostPath.Stroke>()
            // Each word starts its own list, so a stroke never crosses a space, and an empty word
            // from two spaces gives no stroke.
            for (c in word) {
                val left = c.lowercaseChar() in LEFT_HAND
                val last = runs.lastOrNull()
                // Extends the last stroke by replacing it with a longer one. For "hello", h
                // (right), e (left), l, l and o (right) give the strokes "h", "e" and "llo".
                if (last != null && last.left == left) runs[runs.size - 1] = GhostPath.Stroke(left, last.letters + c)
                else runs += GhostPath.Stroke(left, c.toString())
            }
            runs
        }
    }
}
