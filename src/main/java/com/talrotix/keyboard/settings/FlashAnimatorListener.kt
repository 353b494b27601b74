package com.talrotix.keyboard.settings

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/** Clears the row's foreground once the flash animation ends. */
internal class FlashAnimatorListener(private val row: View) : AnimatorListenerAdapter() {
    /**
     * Also runs when the animation is cancelled, so a cancelled flash is cleared too.
     */
    override fun onAnimationEnd(animation: Animator) { row.foreground = null }
}
