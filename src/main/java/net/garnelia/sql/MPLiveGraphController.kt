package net.garnelia.sql

import android.graphics.Color
import android.util.Log

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

import java.util.LinkedList
import java.util.Queue

/**
 * Drives a rolling line chart of the latest numPoints values, with both Y axes running from zero
 * to maxValue.
 */
class MPLiveGraphController(val chart: LineChart, val lineColor: Int = Color.CYAN, val fillColor: Int = Color.CYAN) {
  var maxValue = 1f
  val numPoints = 5
  var entries: Queue<Entry> = LinkedList()

  init {
    // no description text
    chart.description = Description().apply {
      text = ""
    }
    chart.setNoDataText("Loading chart data...")
    chart.setNoDataTextColor(Color.DKGRAY)

    // enable / disable touch interactions
    chart.setTouchEnabled(false)

    // never draw value labels
    chart.setMaxVisibleValueCount(0)

    // hide the legend, grid background and borders
    chart.legend.isEnabled = false
    chart.setDrawGridBackground(false)
    chart.setGridBackgroundColor(Color.WHITE)
    chart.setDrawBorders(false)
    chart.setBorderColor(Color.WHITE)

    chart.getAxisLeft().apply {
      setDrawLabels(false)
      setDrawAxisLine(false)
      setDrawGridLines(false)
    }
    chart.getXAxis().apply {
      setDrawLabels(false)
      setDrawAxisLine(false)
      setDrawGridLines(false)
    }

    chart.getAxisRight().apply {
      // hide the right axis line and grid lines
      setDrawAxisLine(false)
      setDrawGridLines(false)

      // force exactly two labels on the axis
      setLabelCount(2, true)

      // axis range runs from zero to the current maximum
      axisMinimum = 0f
      axisMaximum = maxValue
    }
    chart.getAxisLeft().apply {
      axisMinimum = 0f
      axisMaximum = maxValue
    }

    chart.invalidate()
  }

  fun addDataPoint(point: Entry) {
    Log.d("SQLDebug", point.x.toString())

    if (point.y > maxValue) {
      // The axis ceiling gets 10% headroom and only grows. For example, y = 50 sets the maximum to
      // 55, and later smaller values never lower it.
      maxValue = point.y * 1.1f
      chart.getAxisRight().axisMaximum = maxValue
      chart.getAxisLeft().axisMaximum = maxValue
    }
    // A copy is stored because the renumbering below rewrites x on the stored entries, not on the
    // caller's.
    entries.add(Entry(point.x, point.y))
    // The queue holds at most numPoints (5) entries; the oldest is dropped first.
    if (entries.count() > numPoints) {
      entries.remove()
    }

    // renumber the x values so the visible points always start at zero
    val points = entries.toList()
    // After this, the stored x values are always 0..size-1, so the original x of each point is
    // lost.
    points.forEachIndexed { index, entry -> entry.x = index.toFloat() }

    val dataSet = LineDataSet(points, null)
    dataSet.setColor(lineColor)
    dataSet.fillColor = fillColor
    dataSet.setDrawFilled(true)
    dataSet.setDrawCircles(false)
    dataSet.mode = LineDataSet.Mode.CUBIC_BEZIER
    dataSet.setDrawValues(false)

    val lineData = LineData(dataSet)
    chart.setData(lineData)
    chart.invalidate()
  }
}
