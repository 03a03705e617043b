/*
 * Draws a monitor's status as a 270-degree arc gauge with centred text, adds a paused or down icon
 * from the monitor JSON, and opens a detail screen when tapped. Callers pass text and progress
 * through update(), which stores them and schedules a redraw. onMeasure fixes the view size,
 * onSizeChanged derives the centre and the arc rectangle from it, and onDraw paints the arcs, the
 * status icon and then the text over them. The two status bitmaps sit in the companion object, so
 * every gauge shares them and they are decoded once.
 */
package net.garnelia.scale

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import com.google.gson.JsonObject
import net.garnelia.R
import net.garnelia.monitoring.MonitorUtils
import net.garnelia.monitoring.MonitorViewActivity
import net.garnelia.utils.ITmanUtils

class ScaleGaugeView(context: Context, attr: AttributeSet): View(context, attr) {

    /**
     * Filled lazily by the first gauge's init and reused by every later instance, since both
     * checks in init skip decoding once a bitmap is set.
     */
    companion object {
        var monitorDown: Bitmap? = null
        var monitorPaused: Bitmap? = null
    }

    lateinit var monitor: JsonObject

    /**
     * Reads and writes the progress paint directly; a width of 0 is ignored. onSizeChanged insets
     * the arc by half this width, so a change made after layout only moves the arc at the next
     * size change.
     */
    var mProgressStrokeWidth: Float
        get() = mProgressPaint.strokeWidth
        set(width) {
            if (width != 0f) {
                mProgressPaint.strokeWidth = width
            }
        }

    private val mProgressRectF = RectF()
    private var mMax = 100

    /**
     * Only values above 100 are clamped, e.g. 130 becomes 100; with mMax at 100 this keeps the
     * sweep within maxDegrees.
     */
    var mProgress = 0

        set(progress) {
            field =
                if (progress > 100) 100 else progress
        }

    private var mCenterX = 0f
    private var mCenterY = 0f
    private var mRadius = 270f
    /**
     * Total sweep of the gauge, which leaves a 90-degree gap; drawProgress centres that gap at the
     * bottom.
     */
    private val maxDegrees = 270f

    /**
     * Applied once in init; drawProgressText always overrides it with 15dp and 8dp sizes.
     */
    private var textSize = 0f

    private val mProgressPaint = Paint()
    private val mTextPaint = TextPaint()

    private var mProgressTextLabelRect: Rect = Rect()
    private var mProgressTextInfoRect: Rect = Rect()
    private var mProgressTextDetailRect: Rect = Rect()

    var mTextLabel = ""
    var mTextInfo = ""
    var mTextDetail = ""


    var mProgressColour:Int = 0xFF42A32C.toInt()
    var mBackgroundColour:Int = 0xFFBBD8B8.toInt()

    init{
        if(monitorDown==null)
            monitorDown = BitmapFactory.decodeResource(resources, R.drawable.monitoring_down)

        if(monitorPaused==null)
            monitorPaused = BitmapFactory.decodeResource(resources, R.drawable.vmware_vmsuspend)

        mProgressPaint.style = Paint.Style.STROKE
        mProgressPaint.strokeWidth = 12f
        mProgressPaint.strokeCap = Paint.Cap.ROUND
        mTextPaint.textSize = textSize
        mTextPaint.color = Color.BLACK

        // Open the monitor's details when the gauge is tapped
        this.setOnClickListener { view ->
            if(this::monitor.isInitialized) {
                // Only reached once monitor has been assigned; the JSON is passed on as its string
                // form under the "monitor" extra.
                val intent = Intent(view.context, MonitorViewActivity::class.java)
                intent.putExtra("monitor", monitor.toString())
                view.context.startActivity(intent)
            }
        }
    }

    private fun drawProgress(canvas: Canvas) {
        // Scales progress into the sweep, e.g. 50 gives 270 * 50 / 100 = 135 degrees.
        val floatDegrees = maxDegrees * mProgress / mMax
        mProgressPaint.color = mBackgroundColour
        // Start angle 90 + (360 - 270) / 2 = 135 degrees, measured clockwise from 3 o'clock, so
        // the full grey track runs from lower left round the top to lower right.
        canvas.drawArc(mProgressRectF, 90f + (360 - maxDegrees) / 2, maxDegrees, false, mProgressPaint)
        mProgressPaint.color = mProgressColour
        canvas.drawArc(mProgressRectF,
            90f + (360 - maxDegrees) / 2, floatDegrees, false,
            mProgressPaint)
    }

    private fun drawProgressText(canvas: Canvas) {
        // With no label, the info and detail lines are skipped as well.
        if (mTextLabel.isEmpty()) return

        mTextPaint.textSize = ITmanUtils.convertDpToPixel(15f, context);

        mTextPaint.isFakeBoldText = true
        // Both bounds are taken at 15dp bold, the same settings used to draw the label and info.
        mTextPaint.getTextBounds(mTextLabel, 0, mTextLabel.length, mProgressTextLabelRect)
        mTextPaint.getTextBounds(mTextInfo, 0, mTextInfo.length, mProgressTextInfoRect)


        // Info is centred horizontally with its baseline 5px above the vertical centre.
        canvas.drawText(
            mTextInfo, 0, mTextInfo.length, mCenterX -
                    mProgressTextInfoRect.width() / 2.0f,
            mCenterY - 5.0f, mTextPaint
        )

        // The label goes below the centre, its baseline offset by the info text height plus 5px.
        canvas.drawText(
            mTextLabel, 0, mTextLabel.length, mCenterX -
                    mProgressTextLabelRect.width() / 2.0f, mCenterY +
                    mProgressTextInfoRect.height() + 5.0f, mTextPaint
        )

        // The detail line is smaller and not bold, centred with its baseline 5px above the bottom
        // edge.
        mTextPaint.textSize = ITmanUtils.convertDpToPixel(8f, context);
        mTextPaint.isFakeBoldText = false

        mTextPaint.getTextBounds(mTextDetail, 0, mTextDetail.length, mProgressTextDetailRect)
        canvas.drawText(
            mTextDetail, 0, mTextDetail.length, mCenterX -
                    mProgressTextDetailRect.width() / 2.0f, canvas.height.toFloat() -
                    5.0f, mTextPaint
        )


    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if(canvas!=null)
        {
            // The order sets the layering: the arcs first, the status icon over them, and the text
            // last on top.
            canvas.save()
            drawProgress(canvas)
            canvas.restore()

            if(this::monitor.isInitialized)
            {
                // The monitor JSON must hold a "paused" member. A paused monitor shows only the
                // paused icon, even when it is also down.
                if(monitor["paused"].asBoolean) {
                    canvas.drawBitmap(monitorPaused!!, 20F, 20F, mProgressPaint)
                } else if(!MonitorUtils.isUp(monitor)) {
                    canvas.drawBitmap(monitorDown!!, 20F, 20F, mProgressPaint)
                }
            }

            drawProgressText(canvas)
        }
    }

    /**
     * Width is capped at 100px under AT_MOST and set to 100px when unspecified. Height follows
     * width unless it is exact, e.g. AT_MOST 300 by AT_MOST 500 gives 100x100.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)

        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        var heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        when (widthMode) {
            MeasureSpec.AT_MOST -> if (widthSize > 100) widthSize = 100
            MeasureSpec.EXACTLY -> {}
            else -> widthSize = 100
        }
        when (heightMode) {
            MeasureSpec.AT_MOST -> if (heightSize > widthSize) heightSize = widthSize
            MeasureSpec.EXACTLY -> {}
            else -> heightSize = widthSize
        }
        this.setMeasuredDimension(widthSize, heightSize)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mCenterX = w.toFloat() / 2f
        mCenterY = h.toFloat() / 2f
        // The radius is the smaller half-dimension, e.g. 200x100 gives centre (100,50) and radius
        // 50, and the rectangle spans 50..150 by 0..100 before the inset.
        mRadius = if (mCenterX > mCenterY) mCenterY else mCenterX

        mProgressRectF.top = mCenterY - mRadius
        mProgressRectF.bottom = mCenterY + mRadius
        mProgressRectF.left = mCenterX - mRadius
        mProgressRectF.right = mCenterX + mRadius

        // Inset by half the stroke so the arc stays inside the view
        mProgressRectF.inset(mProgressStrokeWidth / 2, mProgressStrokeWidth / 2)
    }

    /**
     * Must be called on the UI thread, as it invalidates the view; progress goes through the
     * clamping setter.
     */
    fun update(label: String, info: String, detail: String, progress: Int)
    {
        this.mTextLabel = label
        this.mTextInfo = info
        this.mTextDetail = detail
        mProgress = progress
        this.invalidate()
    }
}
