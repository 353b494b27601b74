/*
 * Pure helpers that decide when the mode and space chords arm, how a chord trigger key's lift is
 * classified, which chord glyphs the space key shows, and where strip cells and popups are placed.
 * Each takes flags and measurements from the caller and returns a decision without holding state,
 * so calls can come in any order.
 */
package com.talrotix.keyboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.talrotix.keyboard.engine.KeyboardGeometry
import com.talrotix.keyboard.engine.models.StreamId
import com.talrotix.keyboard.engine.models.SwipeToken
import com.talrotix.keyboard.engine.models.TapToken
import com.talrotix.keyboard.keys.ActionRow
import com.talrotix.keyboard.keys.BackspaceUnit
import com.talrotix.keyboard.keys.ChordKey
import com.talrotix.keyboard.keys.ChordLabels
import com.talrotix.keyboard.keys.ChordTrigger
import com.talrotix.keyboard.keys.DeleteSpan
import com.talrotix.keyboard.keys.EdgeSwipeBindings
import com.talrotix.keyboard.keys.EditorAction
import com.talrotix.keyboard.keys.HoldRepeat
import com.talrotix.keyboard.layout.Key
import com.talrotix.keyboard.layout.KeyType
import com.talrotix.keyboard.layout.KeyboardLayout
import com.talrotix.keyboard.layout.LandscapeArrangement
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.properties.Delegates

/** Default hold time (ms) before the mode chord arms. */
const val CHORD_ARM_MS_DEFAULT = 150L

/** Shorter default hold time (ms) before the space chord arms. */
const val SPACE_CHORD_ARM_MS_DEFAULT = 50L

/**
 * Arms only while the mode key is held and unmoved, and the hold has reached armMs; for example,
 * heldMs 150 with armMs 150 arms because the test is inclusive.
 */
internal fun chordArms(modeHeld: Boolean, modeMoved: Boolean, heldMs: Long, armMs: Long): Boolean =
    modeHeld && !modeMoved && heldMs >= armMs

fun spaceSlideAllowed(labelsUp: Boolean, wiggleOn: Boolean): Boolean =
    !(labelsUp && wiggleOn)

/**
 * With labels up and wiggle on, the larger slop wins; for example, a tap slop of 8 and a wiggle
 * slop of 20 give 20.
 */
fun triggerSlopPx(labelsUp: Boolean, wiggleOn: Boolean, tapSlopPx: Float, wiggleSlopPx: Float): Float =
    if (labelsUp && wiggleOn) maxOf(tapSlopPx, wiggleSlopPx) else tapSlopPx

/**
 * The cap is applied last, so the view width beats minCell; for example, keyW 90, 3 cells, minCell
 * 40, viewW 100 and margin 10 give max(30, 40) = 40, capped to 80 / 3 ≈ 26.7.
 */
internal fun stripCellOver(keyW: Float, cells: Int, minCell: Float, viewW: Float, margin: Float) =
    max(keyW / cells, minCell).coerceAtMost((viewW - 2f * margin) / cells)

/** Which armed chords to show on the space key, in MODE-then-SPACE order. */
internal fun armedChordTriggers(modeArmed: Boolean, spaceArmed: Boolean): List<ChordTrigger> =
    buildList {
        if (modeArmed) add(ChordTrigger.MODE)
        if (spaceArmed) add(ChordTrigger.SPACE)
    }

/** Which chord label glyphs the space key shows (display only), in MODE-then-SPACE order. */
internal fun chordLabelTriggers(modeDue: Boolean, spaceDue: Boolean): List<ChordTrigger> =
    listOfNotNull(ChordTrigger.MODE.takeIf { modeDue }, ChordTrigger.SPACE.takeIf { spaceDue })

/** What a chord trigger key's lift should do, given whether it is still held, moved, or travelled past the slop. */
fun chordAtLift(triggerHeld: Boolean, triggerMoved: Boolean, travelSq: Float, slopSq: Float): ChordLift = when {
    // The checks run in order: release, then movement, then travel. Travel exactly equal to the
    // slop still fires.
    !triggerHeld -> ChordLift.LIFTED
    triggerMoved -> ChordLift.MOVED
    travelSq > slopSq -> ChordLift.SWIPED
    else -> ChordLift.FIRE
}

/** Clamps a popup's left edge to stay [margin] inside both view edges; a popup too wide to fit is pinned to the left margin. */
fun popupLeft(rawLeft: Float, w: Float, viewW: Float, margin: Float): Float =
    rawLeft.coerceIn(margin, (viewW - w - margin).coerceAtLeast(margin))

/**
 * The board: draws the current [layout] in the [theme]'s colours and turns touches into the
 * [listener]'s inputs (letter taps and swipes as tokens, key taps, popups, slides, chords).
 */
class KeyboardView(context: Context) : View(context) {

    internal var listener: KeyboardListener? = null
    /** The page shown. */
    var layout: KeyboardLayout? by relayout(null)
    /** The chord table: its faces show on the letters while a chord is due. */
    var chordMap: Map<ChordKey, String> by redraw(emptyMap())
    /** The letters' board as last laid out (also handed to [KeyboardListener.onGeometry]). */
    var geometry: KeyboardGeometry? = null
        private set

    var zenMode by redraw(false)
    var trailsEnabled by redraw(true)
    var keepTrail by redraw(false)
    var apostropheStrokes by relayout(false)
    var enterNewlineCell = false
    var enterActionCell = false
    var enterLabel: String? by redraw(null)
    var theme: KeyboardTheme by redraw(KeyboardTheme.fromResources(context))
    var trailBaseHue = 200f
    var trailCycles = false
    var keyBorderDp by redraw(0f)
    var swipeLook by redraw(SwipeLook.TRAIL)
    var longPressMs = 300L
    var holdMenuOnLift = false
    var chordArmMs = CHORD_ARM_MS_DEFAULT
    var chordLabelsEnabled by redraw(true)
    var spaceWiggle = false
    var spaceChordArmMs = SPACE_CHORD_ARM_MS_DEFAULT
    var layoutMode by relayout(ActionRow.FULL)
    var landscapeSplitGapPct by relayout(20)
    var landscapeArrangement: LandscapeArrangement? by relayout(null)
    var popupColumns = 0
    var autospaceDot by redraw(false)
    var backspaceCharSlide = false
    var backspaceStepDp = DeleteSpan.WORD_STEP_DP.toFloat()
    var backspacePunctuationStops = false
    var spacebarStepDp = 12f
    var spacebarWordSlide = false
    var shiftSwapsSlides = false
    var spacelessSpace = false
    var doubleSpacePeriod = false
    var editFromMenu = false
    var languageLabel: String? by redraw(null)
    var edgeSwipeBindings: EdgeSwipeBindings? = null
    var modeMenuCells: List<String> = emptyList()
    var sidePadDp by relayout(0f)

    private var shifted = false
    private var deletePreview: String? = null
    private var selectLit = false
    private var spacebarNotice: String? = null
    private var speedLabel: String? = null
    private var trailSaturation = 0.85f
    private var trailValue = 1f
    private var backdropShown = false
    private var keyAlpha = 255

    fun setShiftUppercase(on: Boolean) {
        shifted = on
        invalidate()
    }

    fun setDeletePreview(text: String?) {
        deletePreview = text
        invalidate()
    }

    fun setSelectLit(on: Boolean) {
        selectLit = on
        invalidate()
    }

    fun setSpacebarNotice(text: String?) {
        spacebarNotice = text
        invalidate()
    }

    fun setSpeedLabel(label: String?) {
        speedLabel = label
        invalidate()
    }

    fun setTrailTone(saturation: Float, value: Float) {
        trailSaturation = saturation
        trailValue = value
    }

    fun setBackdropLook(shown: Boolean, keyAlpha: Int) {
        backdropShown = shown
        this.keyAlpha = keyAlpha
        invalidate()
    }

    /** Whether a finger is down on the board. */
    fun hasActivePointers(): Boolean = fingers.isNotEmpty()

    /** Whether a swipe that began by [tStart] is still held. */
    fun swipeHeldSince(tStart: Long): Boolean = fingers.values.any { it.swiping && it.t0 <= tStart }

    private fun <T> redraw(initial: T) = Delegates.observable(initial) { _, _, _ -> invalidate() }
    private fun <T> relayout(initial: T) = Delegates.observable(initial) { _, _, _ ->
        cancelTouches()
        placeKeys()
        invalidate()
    }

    private val density = resources.displayMetrics.density
    private val slopPx = 10f * density
    private val wiggleSlopPx = 24f * density
    private val handler = Handler(Looper.getMainLooper())
    private val icons = GlyphIcons(context)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    /** Each key's rectangle in px, parallel to the layout's keys. */
    private var rects: List<RectF> = emptyList()
    private var unitW = 1f
    private var unitH = 1f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = placeKeys()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        GhostPath.attach(this)
    }

    override fun onDetachedFromWindow() {
        GhostPath.detach(this)
        cancelTouches()
        super.onDetachedFromWindow()
    }

    /**
     * Places the keys over the board (side pads, one-handed width, landscape arrangement) and reports
     * the letters' geometry.
     */
    private fun placeKeys() {
        val keys = layout?.keys ?: return
        val pad = sidePadDp * density
        var left = pad
        var boardW = width - 2 * pad
        if (layoutMode != ActionRow.FULL) {
            boardW *= ONE_HANDED_WIDTH
            if (layoutMode.endsWith("right")) left = width - pad - boardW
        }
        val gap = if (landscapeArrangement == LandscapeArrangement.SPLIT) boardW * landscapeSplitGapPct / 100f else 0f
        if (landscapeArrangement == LandscapeArrangement.CENTERED) {
            left += boardW * (1 - CENTERED_WIDTH) / 2
            boardW *= CENTERED_WIDTH
        }
        rects = keys.map { k ->
            val shift = if (gap > 0f && k.x + k.w / 2 >= 0.5f) gap else 0f
            val l = left + k.x * (boardW - gap) + shift
            RectF(l, k.y * height, l + k.w * (boardW - gap), (k.y + k.h) * height)
        }
        val letters = keys.indices.filter { codeOf(keys[it]) >= 0 }
        if (letters.isEmpty() || width == 0) return
        val letterBoard = KeyboardGeometry.of(
            keys, layout!!.alphabet, rects.map { floatArrayOf(it.left, it.top, it.width(), it.height()) })
        unitW = letterBoard.unitW
        unitH = letterBoard.unitH
        val apostrophe = keys.indexOfFirst { it.type == KeyType.CHAR && it.output == "'" }.takeIf { it >= 0 }?.let {
            val r = rects[it]
            floatArrayOf(r.left / unitW, r.top / unitH, r.width() / unitW, r.height() / unitH)
        }
        val board = TouchRules.engineBoard(letterBoard, apostrophe, apostropheStrokes)
        geometry = board
        listener?.onGeometry(board)
    }

    /** The letter code a key types into the decoder, or -1 for keys the decoder doesn't take. */
    private fun codeOf(key: Key): Int {
        if (key.type != KeyType.CHAR || key.output.length != 1) return -1
        val alphabet = layout?.alphabet ?: return -1
        val code = alphabet.codeOf(key.output[0].lowercaseChar())
        return if (code == alphabet.apostrophe && !apostropheStrokes) -1 else code
    }

    private fun keyIndexAt(x: Float, y: Float): Int {
        var best = -1
        var bestD = Float.MAX_VALUE
        for (i in rects.indices) {
            val r = rects[i]
            if (r.contains(x, y)) return i
            val dx = maxOf(r.left - x, 0f, x - r.right)
            val dy = maxOf(r.top - y, 0f, y - r.bottom)
            val d = dx * dx + dy * dy
            if (d < bestD) {
                bestD = d
                best = i
            }
        }
        return best
    }

    // ---- touches ----

    private inner class Finger(
        val pid: Int,
        val idx: Int,
        val key: Key,
        val x0: Float,
        val y0: Float,
        val t0: Long,
        val stream: StreamId,
    ) {
        var x = x0
        var y = y0
        var moved = false
        var swiping = false
        /** This letter finger makes a chord with a held trigger. */
        var chord: ChordTrigger? = null
        /** This trigger finger made a chord, so its own tap doesn't fire. */
        var chorded = false
        var slideUnits = 0
        var slideSteps = 0
        var sliding = false
        val path = ArrayList<FloatArray>()
        val contacts = ArrayList<SwipeToken.Contact>()
        var trail: Trail? = null
        val longPress = Runnable { onLongPress(this) }
        val travelSq get() = (x - x0) * (x - x0) + (y - y0) * (y - y0)
        /** Moving sideways more than up or down: a slide, not a flick. */
        fun across() = abs(x - x0) >= abs(y - y0)
    }

    private val fingers = LinkedHashMap<Int, Finger>()
    private val leadIn = TrailLeadIn(MAX_POINTERS, LEAD_IN_POINTS, 4f * density)
    private val liftMenu = LiftMenu()
    private val unit = BackspaceUnit()
    private var repeatKey: Key? = null
    private val repeat = HoldRepeat(handler) { repeatKey?.let { listener?.onKey(it, repeat = true) } }
    private var popup: Popup? = null

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val i = e.actionIndex
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                down(e.getPointerId(i), e.getX(i), e.getY(i), e.eventTime)
            MotionEvent.ACTION_MOVE -> for (p in 0 until e.pointerCount) {
                for (h in 0 until e.historySize) {
                    move(e.getPointerId(p), e.getHistoricalX(p, h), e.getHistoricalY(p, h), e.getHistoricalEventTime(h))
                }
                move(e.getPointerId(p), e.getX(p), e.getY(p), e.eventTime)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                up(e.getPointerId(i), e.getX(i), e.getY(i), e.eventTime)
            MotionEvent.ACTION_CANCEL -> cancelTouches()
        }
        invalidate()
        return true
    }

    private fun isMode(key: Key) = key.type == KeyType.MODE_SYMBOLS || key.type == KeyType.MODE_ALPHA

    private fun down(pid: Int, x: Float, y: Float, t: Long) {
        popup?.let { p ->
            // A popup left open by lift-to-open takes the next touch: a cell picks, elsewhere closes.
            if (p.pid < 0) {
                if (p.rect.contains(x, y)) p.sel = p.cellAt(x, y) else popup = null
                if (popup != null) fingers[pid] = Finger(pid, -1, p.key, x, y, t, StreamId.LEFT)
                return
            }
        }
        val idx = keyIndexAt(x, y).takeIf { it >= 0 } ?: return
        val key = layout!!.keys[idx]
        val letter = codeOf(key) >= 0
        val lettersDown = fingers.values.count { codeOf(it.key) >= 0 }
        if (TouchRules.ignoresExtraFinger(letter, lettersDown >= MAX_STREAMS)) return
        val taken = fingers.values.filter { codeOf(it.key) >= 0 }.map { it.stream }
        val side = if (x < width / 2f) StreamId.LEFT else StreamId.RIGHT
        val stream = if (side in taken) StreamId.entries.first { it != side } else side
        val f = Finger(pid, idx, key, x, y, t, stream)
        fingers[pid] = f
        if (letter) {
            f.chord = armedTriggers(t).firstOrNull()
            if (pid < MAX_POINTERS) leadIn.begin(pid, x, y, t)
            f.path += floatArrayOf(x, y)
            f.contacts += SwipeToken.Contact(codeOf(key), t)
        }
        if (key.type == KeyType.BACKSPACE) {
            repeatKey = key
            repeat.onDown(longPressMs)
        }
        if (popupCells(key).isNotEmpty()) handler.postDelayed(f.longPress, longPressMs)
        if (isMode(key) || key.type == KeyType.SPACE) {
            handler.postDelayed({ invalidate() }, maxOf(chordArmMs, spaceChordArmMs))
        }
    }

    private fun move(pid: Int, x: Float, y: Float, t: Long) {
        val f = fingers[pid] ?: return
        f.x = x
        f.y = y
        popup?.takeIf { it.pid == pid || (it.pid < 0 && f.idx < 0) }?.let { p ->
            p.sel = if (y < p.rect.bottom + p.cellH) p.cellAt(x, y) else -1
            return
        }
        if (f.idx < 0) return
        val slop = if (f.key.type == KeyType.SPACE) triggerSlopPx(labelsUp(), spaceWiggle, slopPx, wiggleSlopPx)
            else slopPx
        if (!f.moved && f.travelSq > slop * slop) {
            f.moved = true
            handler.removeCallbacks(f.longPress)
            liftMenu.onMove(pid, x, y, slopPx)
            if (f.key.type == KeyType.BACKSPACE) repeat.cancel()
        }
        val letter = codeOf(f.key) >= 0
        if (!letter && !f.swiping && isDigitRow(f.key)) {
            val on = keyIndexAt(x, y).takeIf { it >= 0 }?.let { codeOf(layout!!.keys[it]) >= 0 } ?: false
            if (TouchRules.handsOverToSwipe(true, f.travelSq, slop * slop, on)) f.swiping = true
        }
        when {
            f.key.type == KeyType.BACKSPACE && f.moved && (f.sliding || f.across()) -> {
                unit.charMode = backspaceCharSlide
                unit.stopsAtPunctuation = backspacePunctuationStops
                unit.flipped = shiftSwapsSlides && shifted
                val step = DeleteSpan.slideDpPerUnit(unit.chars, backspaceStepDp) * density
                val units = ((f.x0 - x) / step).toInt().coerceAtLeast(0)
                f.sliding = true
                if (units != f.slideUnits) {
                    f.slideUnits = units
                    listener?.onBackspaceSlide(units, unit)
                }
            }
            f.key.type == KeyType.SPACE && f.moved && !f.chorded && (f.sliding || f.across())
                && spaceSlideAllowed(labelsUp(), spaceWiggle) -> {
                val steps = ((x - f.x0) / (spacebarStepDp * density)).toInt()
                f.sliding = true
                if (steps != f.slideSteps) {
                    listener?.onCursorSlide(steps - f.slideSteps, spacebarWordSlide != (shiftSwapsSlides && shifted))
                    f.slideSteps = steps
                }
            }
            letter || f.swiping -> {
                if (f.moved) f.swiping = true
                trace(f, x, y, t)
            }
        }
    }

    /** Records a stroke point: its path, the letters it enters, and its trail. */
    private fun trace(f: Finger, x: Float, y: Float, t: Long) {
        f.path += floatArrayOf(x, y)
        val at = keyIndexAt(x, y)
        val code = if (at >= 0) codeOf(layout!!.keys[at]) else -1
        if (code >= 0 && code != f.contacts.lastOrNull()?.code) f.contacts += SwipeToken.Contact(code, t)
        if (!trailsEnabled || !swipeLook.drawsTrail || f.pid >= MAX_POINTERS) return
        if (!f.swiping) return leadIn.hold(f.pid, x, y, t)
        val trail = f.trail ?: Trail(TrailHue.start(trailBaseHue, f.stream, trailCycles)).also {
            // A kept trail stays until the next swipe replaces it.
            if (keepTrail) trails.removeAll { t -> t.ended }
            f.trail = it
            trails += it
        }
        leadIn.drain(f.pid) { px, py, pt -> trail.add(px, py, pt, trailCycles) }
        trail.add(x, y, t, trailCycles)
    }

    private fun up(pid: Int, x: Float, y: Float, t: Long) {
        val f = fingers.remove(pid) ?: return
        handler.removeCallbacks(f.longPress)
        if (pid < MAX_POINTERS) leadIn.drop(pid)
        f.trail?.let { it.ended = true }
        val p = popup
        if (p != null && (p.pid == pid || (p.pid < 0 && f.idx < 0))) {
            if (p.pid < 0 && p.sel < 0) return
            popup = null
            if (p.sel >= 0) pick(p, p.sel)
            return
        }
        if (f.idx < 0) return
        val key = f.key
        val held = liftMenu.takeAtLift(pid)
        if (held >= 0) {
            openPopup(f, held).also { popup?.pid = -1 }
            return
        }
        val dx = x - f.x0
        val dy = y - f.y0
        val edge = if (f.moved && f.contacts.size <= 1 && !f.sliding) edgeOutput(key, dx, dy) else null
        when {
            edge != null -> listener?.onEdgeSwipe(edge)
            key.type == KeyType.BACKSPACE -> {
                val repeated = repeat.onUp()
                if (f.sliding) listener?.onBackspaceCommit() else if (!repeated) listener?.onKey(key)
            }
            key.type == KeyType.SPACE -> if (!f.sliding && !f.chorded) listener?.onKey(key)
            isMode(key) ->
                if (chordAtLift(true, f.chorded, f.travelSq, slopPx * slopPx) == ChordLift.FIRE) listener?.onKey(key)
            f.swiping && f.contacts.size >= 2 -> listener?.onToken(swipeToken(f, t))
            codeOf(key) >= 0 && f.chord != null -> {
                heldTrigger(f.chord!!)?.chorded = true
                listener?.onChord(ChordKey(f.chord!!, key.output[0].lowercaseChar()))
            }
            codeOf(key) >= 0 -> listener?.onToken(
                TapToken(f.stream, codeOf(key), f.x0 / unitW, f.y0 / unitH, false, f.t0, t),
            )
            TouchRules.dropsDigitTap(isDigitRow(key), fingers.values.any { it.swiping }, !f.moved) -> Unit
            else -> listener?.onKey(key)
        }
    }

    private fun swipeToken(f: Finger, t: Long): SwipeToken = SwipeToken(
        f.stream,
        FloatArray(f.path.size) { f.path[it][0] / unitW },
        FloatArray(f.path.size) { f.path[it][1] / unitH },
        f.contacts.toList(), f.t0, t,
    )

    private fun cancelTouches() {
        for (f in fingers.values) handler.removeCallbacks(f.longPress)
        fingers.clear()
        repeat.cancel()
        liftMenu.clear()
        popup = null
    }

    /** A digit key of the number row (the top row). */
    private fun isDigitRow(key: Key) =
        key.type == KeyType.CHAR && key.y == 0f && key.output.singleOrNull()?.isDigit() == true

    // ---- chords ----

    private fun heldTrigger(trigger: ChordTrigger) = fingers.values.firstOrNull {
        if (trigger == ChordTrigger.MODE) isMode(it.key) else it.key.type == KeyType.SPACE
    }

    /** Triggers armed at [now], MODE first. */
    private fun armedTriggers(now: Long): List<ChordTrigger> {
        val mode = heldTrigger(ChordTrigger.MODE)
        val space = heldTrigger(ChordTrigger.SPACE)
        return armedChordTriggers(
            mode != null && chordArms(true, mode.moved, now - mode.t0, chordArmMs),
            space != null && chordArms(true, space.sliding, now - space.t0, spaceChordArmMs),
        )
    }

    private fun labelsUp() = chordLabelsEnabled && chordMap.keys.any { it.trigger == ChordTrigger.SPACE }

    // ---- popups ----

    private inner class Popup(
        val key: Key,
        val cells: List<String>,
        val menu: Boolean,
        var pid: Int,
        val rect: RectF,
        val cols: Int,
        val cellW: Float,
        val cellH: Float,
    ) {
        var sel = -1
        fun cellAt(x: Float, y: Float): Int {
            val c = ((x - rect.left) / cellW).toInt().coerceIn(0, cols - 1)
            val r = ((y - rect.top) / cellH).toInt().coerceIn(0, (cells.size - 1) / cols)
            return (r * cols + c).takeIf { it < cells.size } ?: -1
        }
    }

    private fun popupCells(key: Key): List<String> = when {
        isMode(key) -> modeMenuCells
        key.type == KeyType.ENTER ->
            listOfNotNull("\n".takeIf { enterNewlineCell }, enterLabel.takeIf { enterActionCell })
        else -> key.alternates.map { if (shifted && it.length == 1) it.uppercase() else it }
    }

    private fun onLongPress(f: Finger) {
        if (fingers[f.pid] !== f || f.moved || f.chorded || popup != null) return
        val others = fingers.values.filter { it !== f }
        if (!TouchRules.holdOpensMenu(others.any { codeOf(it.key) >= 0 }, others.any { it.swiping })) return
        if (f.key.type == KeyType.BACKSPACE) return
        if (holdMenuOnLift) liftMenu.arm(f.pid, f.idx, f.x, f.y) else openPopup(f, f.idx)
        invalidate()
    }

    private fun openPopup(f: Finger, idx: Int) {
        val key = layout?.keys?.getOrNull(idx) ?: return
        val cells = popupCells(key).takeIf { it.isNotEmpty() } ?: return
        val r = rects[idx]
        val cols = if (popupColumns <= 0) cells.size else minOf(popupColumns, cells.size)
        val rows = ceil(cells.size / cols.toFloat()).toInt()
        val margin = 4f * density
        val cellW = stripCellOver(r.width(), cols, r.width(), width.toFloat(), margin)
        val w = cellW * cols
        val left = popupLeft(r.centerX() - w / 2, w, width.toFloat(), margin)
        val top = (r.top - rows * r.height()).coerceAtLeast(0f)
        popup = Popup(key, cells, isMode(key), f.pid, RectF(left, top, left + w, top + rows * r.height()),
            cols, cellW, r.height()).also { if (it.rect.contains(f.x, f.y)) it.sel = it.cellAt(f.x, f.y) }
    }

    private fun pick(p: Popup, i: Int) {
        if (p.menu) listener?.onMenuAction(i) else listener?.onAlternate(p.key, p.cells[i])
    }

    // ---- edge swipes ----

    private fun keyName(key: Key): String = when {
        isMode(key) -> "mode"
        key.type == KeyType.CHAR -> key.output.lowercase()
        else -> key.type.name.lowercase()
    }

    /** The output bound to a flick of [key] in the direction of ([dx], [dy]), or null. */
    private fun edgeOutput(key: Key, dx: Float, dy: Float): String? {
        val dir = if (abs(dx) > abs(dy)) (if (dx < 0) "left" else "right") else (if (dy < 0) "up" else "down")
        return edgeSwipeBindings?.bindings
            ?.firstOrNull { it.key == keyName(key) && it.direction.name.equals(dir, true) }?.output
    }

    // ---- trails ----

    private class Trail(var hue: Float) {
        val xs = ArrayList<Float>()
        val ys = ArrayList<Float>()
        val ts = ArrayList<Long>()
        val hues = ArrayList<Float>()
        var ended = false
        fun add(x: Float, y: Float, t: Long, cycles: Boolean) {
            xs += x
            ys += y
            ts += t
            hues += hue
            hue = TrailHue.next(hue, cycles)
        }
    }

    private val trails = ArrayList<Trail>()

    // ---- drawing ----

    override fun onDraw(canvas: Canvas) {
        val keys = layout?.keys ?: return
        if (!backdropShown) canvas.drawColor(theme.background)
        val now = SystemClock.uptimeMillis()
        val pressed = fingers.values.map { it.idx }.toSet()
        val lit = if (swipeLook.drawsKeys) {
            fingers.values.filter { it.swiping }.flatMap { f -> f.contacts.map { it.code } }.toSet()
        } else emptySet()
        val trigger = chordFaceTrigger(now)
        val radius = 6f * density
        val border = keyBorderDp * density
        for (i in keys.indices) {
            val k = keys[i]
            val r = RectF(rects[i]).apply { inset(2f * density, 3f * density) }
            val glyph = GlyphIcons.actionOfSymbol(k.label).takeIf { k.output != k.label }
            fill.color = when {
                i in pressed || codeOf(k) in lit -> theme.keyPressed
                selectLit && glyph == EditorAction.SELECT_MODE -> theme.popupSelected
                k.type == KeyType.CHAR -> theme.key
                else -> theme.keySpecial
            }
            if (backdropShown) fill.alpha = keyAlpha
            canvas.drawRoundRect(r, radius, radius, fill)
            if (border > 0f) {
                line.color = theme.keyHint
                line.strokeWidth = border
                line.alpha = 255
                canvas.drawRoundRect(r, radius, radius, line)
            }
            drawLabel(canvas, k, r, glyph, trigger)
        }
        speedLabel?.let {
            drawText(canvas, it, 6f * density, 12f * density, 11f * density, theme.keyHint, Paint.Align.LEFT)
        }
        drawTrails(canvas, now)
        drawGhost(canvas, keys)
        popup?.let { drawPopup(canvas, it) }
    }

    private fun chordFaceTrigger(now: Long): ChordTrigger? {
        if (!chordLabelsEnabled) return null
        armedTriggers(now).firstOrNull()?.let { return it }
        return chordLabelTriggers(
            heldTrigger(ChordTrigger.MODE) != null, heldTrigger(ChordTrigger.SPACE)?.sliding == false).firstOrNull()
    }

    private fun drawLabel(canvas: Canvas, k: Key, r: RectF, glyph: EditorAction?, trigger: ChordTrigger?) {
        val size = r.height() * LABEL_FRACTION
        val cx = r.centerX()
        val cy = r.centerY()
        val face = trigger?.takeIf { codeOf(k) >= 0 }?.let { chordMap[ChordKey(it, k.output[0].lowercaseChar())] }
        when {
            face != null -> drawText(canvas, ChordLabels.of(face), cx, cy, size * 0.8f, theme.suggestionTextPrimary)
            k.type == KeyType.SPACE -> {
                val triggers = if (chordLabelsEnabled && trigger != null) chordFaceTriggers() else ""
                val label = deletePreview ?: spacebarNotice ?: triggers.ifEmpty { null } ?: languageLabel ?: k.label
                drawText(canvas, label, cx, cy, size * 0.6f,
                    if (deletePreview != null) theme.suggestionTextPrimary else theme.keyHint)
                if (autospaceDot) {
                    fill.color = theme.keyHint
                    canvas.drawCircle(cx, r.bottom - 4f * density, 2f * density, fill)
                }
            }
            k.type == KeyType.ENTER && enterLabel != null ->
                drawText(canvas, enterLabel!!, cx, cy, size * 0.6f, theme.keyText)
            k.type == KeyType.ENTER ->
                icons.draw(canvas, EditorAction.ENTER, cx, cy, size * GlyphIcons.SIZE_OVER_TEXT, theme.keyText)
            k.type == KeyType.BACKSPACE ->
                icons.draw(canvas, EditorAction.BACKSPACE, cx, cy, size * GlyphIcons.SIZE_OVER_TEXT, theme.keyText)
            glyph != null && icons.draw(canvas, glyph, cx, cy, size * GlyphIcons.SIZE_OVER_TEXT, theme.keyText) -> Unit
            else -> drawText(canvas, if (shifted && k.type == KeyType.CHAR) k.label.uppercase() else k.label,
                cx, cy, size, theme.keyText)
        }
        if (!zenMode && face == null) k.hint?.let {
            drawText(canvas, it, r.right - size * 0.4f, r.top + size * 0.6f, size * 0.45f, theme.keyHint)
        }
    }

    private fun chordFaceTriggers(): String =
        chordLabelTriggers(heldTrigger(ChordTrigger.MODE) != null, heldTrigger(ChordTrigger.SPACE) != null)
            .joinToString(" ") {
                if (it == ChordTrigger.MODE) layout?.keys?.firstOrNull(::isMode)?.label ?: "" else "\u2423"
            }

    private fun drawText(
        canvas: Canvas,
        s: String,
        x: Float,
        y: Float,
        size: Float,
        color: Int,
        align: Paint.Align = Paint.Align.CENTER,
    ) {
        text.textSize = size
        text.color = color
        text.textAlign = align
        canvas.drawText(s, x, y - (text.descent() + text.ascent()) / 2, text)
    }

    private fun drawTrails(canvas: Canvas, now: Long) {
        trails.removeAll { tr -> tr.ended && tr.ts.all { TrailLife.expired(keepTrail, it, now) } }
        line.strokeWidth = 5f * density
        for (tr in trails) for (i in 1 until tr.xs.size) {
            val s = TrailLife.strength(keepTrail, tr.ts[i], now)
            if (s <= 0f) continue
            line.color = Hsv.toColor(tr.hues[i], trailSaturation, trailValue)
            line.alpha = (s * 255).toInt()
            canvas.drawLine(tr.xs[i - 1], tr.ys[i - 1], tr.xs[i], tr.ys[i], line)
        }
        if (!keepTrail && trails.isNotEmpty()) postInvalidateOnAnimation()
    }

    /** The tutor's strokes: a line through each stroke's letters, left-hand strokes in the accent. */
    private fun drawGhost(canvas: Canvas, keys: List<Key>) {
        line.strokeWidth = 8f * density
        for (stroke in GhostPath.strokes) {
            line.color = Hsv.toColor(
                if (stroke.left) theme.accentHue else theme.accentHue + TrailHue.RIGHT_OFFSET, 0.6f, 1f)
            line.alpha = GHOST_ALPHA
            val points = stroke.letters.mapNotNull { c ->
                keys.indexOfFirst { codeOf(it) >= 0 && it.output.equals(c.toString(), true) }.takeIf { it >= 0 }
            }
            for (i in 1 until points.size) {
                val a = rects[points[i - 1]]
                val b = rects[points[i]]
                canvas.drawLine(a.centerX(), a.centerY(), b.centerX(), b.centerY(), line)
            }
        }
    }

    private fun drawPopup(canvas: Canvas, p: Popup) {
        fill.color = theme.popupBg
        fill.alpha = 255
        canvas.drawRoundRect(p.rect, 6f * density, 6f * density, fill)
        for (i in p.cells.indices) {
            val l = p.rect.left + (i % p.cols) * p.cellW
            val t = p.rect.top + (i / p.cols) * p.cellH
            val cell = RectF(l, t, l + p.cellW, t + p.cellH)
            if (i == p.sel) {
                fill.color = theme.popupSelected
                canvas.drawRoundRect(cell, 6f * density, 6f * density, fill)
            }
            val size = p.cellH * LABEL_FRACTION
            val action = if (p.cells[i] == "\n") EditorAction.ENTER else GlyphIcons.actionOfSymbol(p.cells[i])
            if (!icons.draw(canvas, action, cell.centerX(), cell.centerY(), size * GlyphIcons.SIZE_OVER_TEXT,
                theme.keyText)
            ) {
                drawText(canvas, p.cells[i], cell.centerX(), cell.centerY(), size * 0.8f, theme.keyText)
            }
        }
    }

    private companion object {
        const val MAX_POINTERS = 10
        const val MAX_STREAMS = 2
        const val LEAD_IN_POINTS = 8
        const val ONE_HANDED_WIDTH = 0.8f
        const val CENTERED_WIDTH = 0.6f
        const val LABEL_FRACTION = 0.42f
        const val GHOST_ALPHA = 110
    }
}
