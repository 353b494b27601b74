package com.talrotix.keyboard.settings

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.talrotix.keyboard.R

/**
 * The colour picker: a preview, three sliders (hue, saturation, brightness),
 * a grid of swatches and a hex field beneath. Slide the bars, pick a swatch,
 * or type a hex colour into the field; all of them stay in step either way.
 */
object ColourDialog {

    private const val SWATCHES_PER_ROW = 8

    /**
     * @param initialHex where the picker starts; if it cannot be parsed, the
     *   picker starts at colour 0.
     * @param onPicked receives the formatted hex of the colour the user took; not
     *   called if they cancelled.
     */
    fun show(context: Context, title: CharSequence?, initialHex: String, onPicked: (String) -> Unit) {
        val mix = ColourMix(HexColor.colorOr(initialHex, 0))
        val density = context.resources.displayMetrics.density
        // Truncates toward zero, so at density 2.625 a 14dp value gives 36px (36.75 cut down), and
        // at densities below 1 a 1dp stroke becomes 0px.
        fun dp(value: Float): Int = (value * density).toInt()

        // Half-transparent grey used for every thin outline.
        val edge = 0x80808080.toInt()

        val swatch = GradientDrawable().apply {
            cornerRadius = 10f * density
            setStroke(dp(1f), edge)
        }
        val preview = View(context).apply { background = swatch }

        val hex = EditText(context).apply {
            hint = context.getString(R.string.color_hex_hint)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }

        /** One slider: the gradient track it is drawn over, the bar, and its label. */
        class Slider(nameRes: Int, steps: Int) {
            /**
             * Both colours start at 0 and are filled in by the first refresh() before the dialog
             * is shown.
             */
            val track = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0, 0)).apply {
                cornerRadius = 7f * density
                setStroke(dp(1f), edge)
            }

            val bar: SeekBar = SeekBar(context).apply {
                max = steps
                setPadding(dp(14f), 0, dp(14f), 0)
                // The horizontal insets match the bar's 14dp padding so the gradient spans the
                // thumb's travel; 36dp height less 2×11dp leaves a 14dp track, whose 7dp corners
                // make round ends.
                background = InsetDrawable(track, dp(14f), dp(11f), dp(14f), dp(11f))
                // Transparent so only the gradient track shows, with no filled progress over it.
                progressDrawable = ColorDrawable(Color.TRANSPARENT)
            }

            val name: TextView = TextView(context).apply {
                text = context.getString(nameRes)
                setPadding(dp(4f), dp(8f), 0, 0)
            }
        }

        // Hue runs in steps 0..360; saturation and brightness in 0..100.
        val hue = Slider(R.string.color_pick_hue, ColourMix.HUE_MAX)
        val sat = Slider(R.string.color_pick_saturation, 100)
        val bright = Slider(R.string.color_pick_brightness, 100)

        // One outline per swatch, kept so that the one matching the current
        // colour can be drawn heavier.
        val outlines = ArrayList<Pair<Int, GradientDrawable>>()

        // refresh() sets progress and text, which call back into the listeners below; this flag
        // stops those callbacks from moving the mix again and looping.
        var syncing = false

        // The preview, the three sliders, and -- unless the field itself is what
        // changed -- the hex field, all repainted from the one place.
        fun refresh(typed: Boolean, fromBar: SeekBar?) {
            syncing = true
            swatch.setColor(mix.color)
            hue.track.setColors(mix.hueTrack())
            sat.track.setColors(mix.saturationTrack())
            bright.track.setColors(mix.brightnessTrack())
            // Moving one bar moves every other bar besides the one being dragged.
            if (fromBar !== hue.bar) hue.bar.progress = mix.hueStep
            if (fromBar !== sat.bar) sat.bar.progress = mix.saturationStep
            if (fromBar !== bright.bar) bright.bar.progress = mix.brightnessStep
            // While the user types, the field is left as typed; rewriting it with the formatted
            // hex would replace their text mid-edit.
            if (!typed) {
                hex.setText(mix.hex)
                // setText puts the cursor at the start; this moves it to the end.
                hex.setSelection(hex.text.length)
            }
            // Any change of colour clears an error left by a rejected OK.
            hex.error = null
            // The swatch matching the current colour is outlined in the field's text colour.
            val picked = hex.currentTextColor
            for ((colour, outline) in outlines) {
                // Exact Int match, so no swatch is highlighted when the colour matches none of
                // them.
                if (colour == mix.color) outline.setStroke(dp(3f), picked)
                else outline.setStroke(dp(1f), edge)
            }
            syncing = false
        }

        for ((slider, move) in listOf(
            hue to mix::moveHue,
            sat to mix::moveSaturation,
            bright to mix::moveBrightness,
        )) {
            slider.bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    // The setProgress calls in refresh() come through here too;
                    // they are ignored while syncing.
                    if (!fromUser || syncing) return
                    move(progress)
                    refresh(false, bar)
                }

                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
        }

        hex.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (syncing) return
                // Only text the mix takes as a colour moves the sliders.
                if (mix.typed(s)) refresh(true, null)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        // 4dp on every side leaves 8dp between neighbouring swatches.
        val cell = dp(4f)
        val swatches = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(12f), 0, dp(4f))
            // The last row may hold fewer than 8; with weight 1 each, its swatches stretch to fill
            // the row.
            for (row in ColourMix.SWATCHES.toList().chunked(SWATCHES_PER_ROW)) {
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        for (colour in row) {
                            val outline = GradientDrawable().apply {
                                shape = GradientDrawable.OVAL
                                setColor(colour)
                                setStroke(dp(1f), edge)
                            }
                            outlines.add(colour to outline)
                            addView(
                                View(context).apply {
                                    background = outline
                                    contentDescription = HexColor.format(colour)
                                    setOnClickListener {
                                        mix.choose(colour)
                                        refresh(false, null)
                                    }
                                },
                                LinearLayout.LayoutParams(0, dp(30f), 1f).apply {
                                    setMargins(cell, cell, cell, cell)
                                },
                            )
                        }
                    },
                )
            }
        }

        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20f), dp(8f), dp(20f), 0)
            addView(preview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56f)))
            for (slider in listOf(hue, sat, bright)) {
                addView(slider.name)
                addView(slider.bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(36f)))
            }
            addView(swatches)
            addView(hex, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // Fills the preview, tracks, bars and hex field before the dialog appears.
        refresh(false, null)

        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(ScrollView(context).apply { addView(body) })
            // Buttons bound to null so that the accept one can be kept open while
            // what has been typed is checked; see the listener below.
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()

        // getButton() only returns the button once show() has run. Replacing its listener means
        // the dialog stays open unless the text is Valid.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The field's text is checked, not the mix, because text the mix did not take can
            // still be left in the field.
            when (val result = HexColor.parse(hex.text)) {
                HexColor.Result.Blank -> hex.error = context.getString(R.string.color_hex_error_blank)
                is HexColor.Result.Invalid ->
                    hex.error = context.getString(R.string.color_hex_error_bad, result.typed)
                is HexColor.Result.Valid -> {
                    onPicked(HexColor.format(result.color))
                    dialog.dismiss()
                }
            }
        }
    }
}
