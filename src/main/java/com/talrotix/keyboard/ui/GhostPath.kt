/*
 * Keeps one shared stroke list and redraws every attached view whenever show() replaces it. attach
 * and detach register views, and a view left attached drops out once nothing else references it.
 */
package com.talrotix.keyboard.ui

import android.view.View
import java.util.Collections
import java.util.WeakHashMap

/**
 * Strokes of a path to draw over the keyboard; the attached views are redrawn whenever it changes.
 * Views are held weakly.
 */
object GhostPath {

    /** One stroke of the path: which side it is on and the letters it covers. */
    class Stroke(val left: Boolean, val letters: String)

    var strokes: List<Stroke> = emptyList()
        private set

    private val views = Collections.newSetFromMap(WeakHashMap<View, Boolean>())

    /** Show the received [strokes], or clear the display when empty. */
    fun show(strokes: List<Stroke>) {
        this.strokes = strokes
        // Iterates a snapshot, so the weak set may change during the loop; calling invalidate
        // means show belongs on the UI thread.
        for (v in views.toList()) v.invalidate()
    }

    fun clear() = show(emptyList())

    internal fun attach(view: View) { views.add(view) }
    internal fun detach(view: View) { views.remove(view) }
}
