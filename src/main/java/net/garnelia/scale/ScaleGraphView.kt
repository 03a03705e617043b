/*
 * Plots a monitor's response times over the hour ending at a given time, on an Androidplot chart
 * with transparent chrome. ScaleSeries reads the JSON array held in monitorData on demand rather
 * than copying points. updateUi stores the array, adds the series, fixes the domain to one hour,
 * sets the range, builds a gradient fill and finally redraws on the main dispatcher.
 */
package net.garnelia.scale

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import com.androidplot.ui.HorizontalPositioning
import com.androidplot.ui.Size
import com.androidplot.ui.SizeMode
import com.androidplot.ui.VerticalPositioning
import com.androidplot.xy.BoundaryMode
import com.androidplot.xy.LineAndPointFormatter
import com.androidplot.xy.XYPlot
import com.androidplot.xy.XYSeries
import com.google.gson.JsonArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garnelia.utils.ITmanUtils

class ScaleGraphView(context: Context, attr: AttributeSet): XYPlot(context, attr) {
    /**
     * Assigned in updateUi before the series is added, so the plot only reads it once it holds
     * data.
     */
    private lateinit var monitorData: JsonArray

    /**
     * Each point is one array element: X is its "date" as a long, and Y is its "responseTime", or
     * 0.0 when that member is absent.
     */
    inner class ScaleSeries: XYSeries
    {
        override fun getTitle(): String
        {
            return ""
        }
        override fun getX(index: Int): Number {
            return monitorData[index].asJsonObject["date"].asLong
        }
        override fun getY(index: Int): Number {
            return if(monitorData[index].asJsonObject.has("responseTime")) monitorData[index].asJsonObject["responseTime"].asDouble else 0.0
        }
        override fun size(): Int {
            return monitorData.size()
        }
    }

    private val series: ScaleSeries = ScaleSeries()
    private val graphLineFormatter: LineAndPointFormatter
        init {
            graphLineFormatter =
                LineAndPointFormatter(
                    Color.rgb(255, 145, 20),
                    null,
                    Color.rgb(100, 200, 0),
                    null
                )
            graphLineFormatter.linePaint.strokeWidth = 2f
            legend.isVisible = false
            domainTitle.isVisible = false
            rangeTitle.isVisible = false
            title.isVisible = false
            // The negative left margin pulls the graph 8dp further left than the plot's edge.
            setPlotMargins(ITmanUtils.convertDpToPixel(-8f, context), 0f, 0f, 0f)
            graph.setSize(Size(0f, SizeMode.FILL, 0f, SizeMode.FILL))
            graph.position(0f, HorizontalPositioning.ABSOLUTE_FROM_LEFT, 0f, VerticalPositioning.ABSOLUTE_FROM_TOP)

            backgroundPaint.color = Color.TRANSPARENT
            borderPaint.color = Color.TRANSPARENT
            graph.backgroundPaint.color = Color.TRANSPARENT
            graph.domainGridLinePaint.color = Color.TRANSPARENT
            graph.domainOriginLinePaint.color = Color.TRANSPARENT
            graph.gridBackgroundPaint.color = Color.TRANSPARENT
            graph.rangeGridLinePaint.color = Color.TRANSPARENT
        }

    suspend fun updateUi(monitorData: JsonArray?, endTime: Long, maxRangeVal: Int = -1)
    {
        if(monitorData==null) return
        this.monitorData = monitorData
        this.addSeries(series, graphLineFormatter)

        // Update the plot to interval of 3600000ms (1h)
        val minimumInterval: Long = 60 * 60 * 1000
        // The window always spans exactly one hour, e.g. endTime 10,000,000 gives a domain of
        // 6,400,000 to 10,000,000.
        this.setDomainLowerBoundary(endTime - minimumInterval, BoundaryMode.FIXED)
        this.setDomainUpperBoundary(endTime, BoundaryMode.FIXED)
        this.setRangeLowerBoundary(0, BoundaryMode.FIXED)

        // -1 is the default value meaning no fixed maximum, in which case the upper range bound is
        // left to auto-scaling.
        if(maxRangeVal != -1) this.setRangeUpperBoundary(maxRangeVal, BoundaryMode.FIXED)
        else this.setRangeUpperBoundary(1, BoundaryMode.AUTO)


        val paint = Paint()
        paint.alpha = 200
        // The gradient runs from the view's current height at the bottom up to the top, blending
        // from pale cream to orange.
        paint.shader = LinearGradient(
            0f,
            height.toFloat(),
            0f,
            0f,
            Color.rgb(255, 248, 220),
            Color.rgb(255, 174, 87),
            Shader.TileMode.MIRROR
        )
        graphLineFormatter.fillPaint = paint

        // Only the redraw is switched to the main dispatcher; the setup above runs on whatever
        // dispatcher called updateUi.
        withContext(Dispatchers.Main) {
            this@ScaleGraphView.redraw()
        }
    }
}
