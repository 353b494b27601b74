/*
 * Shows the bitmap letterboxed with 16 dp padding and lets one finger pan and two fingers pinch a
 * crop rectangle held in image pixels. onSizeChanged derives the scale and offsets that onDraw
 * uses to map the frame into view coordinates. onTouchEvent divides finger deltas by the same
 * scale before handing them to BackdropCrop.moved or scaled. Each assignment to frame invalidates,
 * so every gesture step redraws at once.
 */
package com.talrotix.keyboard.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.min

/**
 * Shows [image] letterboxed and lets the user drag and pinch a crop [frame]
 * (in image pixels) over it; the area outside the frame is shaded.
 */
class BackdropCropView(context: Context, private val image: Bitmap) : View(context) {

    private val density = resources.displayMetrics.density
    private val imagePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val shadePaint = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 2f * density
    }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.argb(160, 0, 0, 0); strokeWidth = 4f * density
    }

    // View <-> image coordinate mapping (letterboxed, centred).
    private var scale = 1f
    private var offX = 0f
    private var offY = 0f
    private val shown = RectF()
    private val box = RectF()

    var frame: FloatArray = BackdropCrop.largest(image.width, image.height, 1f)
        set(value) { field = value; invalidate() }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val pad = 16f * density
        // Fits the whole image inside the padded view. For example, a 1000×500 image in a 1080×600
        // view at density 1 gives min(1048/1000, 568/500) = 1.048. The floor keeps scale positive
        // when the view is smaller than its padding, since touch deltas are divided by it.
        scale = min((w - 2 * pad) / image.width, (h - 2 * pad) / image.height).coerceAtLeast(0.001f)
        // The leftover space is split evenly, which centres the image.
        offX = (w - image.width * scale) / 2f
        offY = (h - image.height * scale) / 2f
        shown.set(offX, offY, offX + image.width * scale, offY + image.height * scale)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(image, null, shown, imagePaint)
        box.set(
            offX + frame[0] * scale, offY + frame[1] * scale,
            offX + frame[2] * scale, offY + frame[3] * scale,
        )
        // Shade the region outside the crop, then outline the crop.
        canvas.drawRect(shown.left, shown.top, shown.right, box.top, shadePaint)
        canvas.drawRect(shown.left, box.bottom, shown.right, shown.bottom, shadePaint)
        // Side bands span only the crop's height, so they never overlap the top and bottom bands
        // and no area is shaded twice.
        canvas.drawRect(shown.left, box.top, box.left, box.bottom, shadePaint)
        canvas.drawRect(box.right, box.top, shown.right, box.bottom, shadePaint)
        // The wider translucent dark stroke goes under the white one, so the outline stays visible
        // on light images.
        canvas.drawRect(box, edgePaint)
        canvas.drawRect(box, framePaint)
    }

    private var dragging = false
    private var lastX = 0f
    private var lastY = 0f
    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            frame = BackdropCrop.scaled(frame, detector.scaleFactor, image.width, image.height)
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector sees every event first, so isInProgress is current for the checks below.
        pinch.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y; dragging = true }
            MotionEvent.ACTION_MOVE -> if (dragging && !pinch.isInProgress && event.pointerCount == 1) {
                frame = BackdropCrop.moved(frame, (event.x - lastX) / scale, (event.y - lastY) / scale, image.width, image.height)
                lastX = event.x; lastY = event.y
            }
            MotionEvent.ACTION_POINTER_DOWN -> dragging = false
            MotionEvent.ACTION_POINTER_UP -> {
                // When a pointer lifts, the drag re-anchors on the finger that stays, so the frame
                // does not jump. A count of 2 here means exactly one finger remains down.
                val keep = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(keep); lastY = event.getY(keep); dragging = event.pointerCount == 2
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true
    }
}
