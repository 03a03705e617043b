/*
 * Shows live statistics for the host activity's ping run: text fields with counts, loss and timing
 * figures, a line plot of the newest 60 response times, and a pie of successes against failures.
 * onCreateView builds these views and, when no host was assigned, binds the fragment to the host
 * activity through its statsFragment field. After that, setIP and updateFields refresh the views,
 * reading ping and responses straight from resultsActivity. updateFields relies on the plot and
 * pie fields that onCreateView sets, so it can only follow view creation.
 */
package net.garnelia.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.PieRenderer;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import net.garnelia.R;

/**
 * Shows statistics for resultsActivity.ping. resultsActivity may still be null before the view is
 * built, so every read of it is guarded.
 */
public class PingResultsStatsFragment extends Fragment {
	/**
	 * Kept as a field so setIP can change the address text after the view exists.
	 */
	private TextView ipAddressHeader;
	private XYPlot plot;
	private PieChart pie;
	/**
	 * Both segments start at 0 in onCreateView, and updateFields overwrites them with the success
	 * and failure counts, so the pie shows their proportion.
	 */
	private Segment successes;
	private Segment fails;
	/**
	 * Package-visible so the host can assign it before the view is built; otherwise onCreateView
	 * takes it from getActivity().
	 */
	PingResultsActivity resultsActivity;
	
	/**
	 * A fixed window of 60 points over the newest responses, read live from
	 * resultsActivity.responses whenever the plot draws, so a redraw alone picks up new data.
	 */
	public class PingSeries implements XYSeries {
		@Override
		public String getTitle() { return "Time"; }
		@Override
		public Number getX(int index) { return 60 - index; }
		@Override
		public Number getY(int index) {
			// Slots older than the recorded history plot as 0; with 10 responses, indexes 10 to 59
			// all return 0.
			if (index >= resultsActivity.responses.size())
				return 0;
			// only draw successful points
			if (resultsActivity.responses.size() > 60 && resultsActivity.responses.get(resultsActivity.responses.size() - index - 1).isFailed)
				return 0;
			// Counts back from the end of the list: index 0 reads the last element, index 1 the
			// one before it.
			return resultsActivity.responses.get(resultsActivity.responses.size() - index - 1).time;
		}
		@Override
		public int size() { return 60; }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_ping_stats, container, false);
		// A fragment restored after the screen was rebuilt takes the host activity, which then
		// updates this fragment.
		if (resultsActivity == null) {
			resultsActivity = (PingResultsActivity) getActivity();
			resultsActivity.statsFragment = this;
		}
		
		ipAddressHeader = layout.findViewById(R.id.ipAddressHeader);
		// Filling the fields here lets a rebuilt view show current totals before the next update.
		// The formats differ from those in updateFields, which replaces these strings with its own
		// precision.
		if (resultsActivity != null && resultsActivity.ping != null) {
			ipAddressHeader.setText(resultsActivity.ping.getAddress());
			((TextView) layout.findViewById(R.id.numSuccesses)).setText(Integer.toString(resultsActivity.ping.getNumSuccesses()));
			((TextView) layout.findViewById(R.id.numFailed)).setText(Integer.toString(resultsActivity.ping.getNumFailed()));
			((TextView) layout.findViewById(R.id.numTotal)).setText(Integer.toString(resultsActivity.ping.getNumTotal()));
			((TextView) layout.findViewById(R.id.pctLoss)).setText(String.format("%.3f", resultsActivity.ping.getLoss()) + "%");
			((TextView) layout.findViewById(R.id.numMax)).setText(String.format("%.1f", resultsActivity.ping.getMax()));
			((TextView) layout.findViewById(R.id.numMin)).setText(String.format("%.1f", resultsActivity.ping.getMin()));
			((TextView) layout.findViewById(R.id.numAvg)).setText(String.format("%.1f", resultsActivity.ping.getAverage()));
			((TextView) layout.findViewById(R.id.numSD)).setText(String.format("%.1f", resultsActivity.ping.getStdDev()));
		}
		
		plot = layout.findViewById(R.id.pingPlot);
		LineAndPointFormatter lineFmt = new LineAndPointFormatter(layout.getContext(), R.xml.ping_line_success_formatter);
		// The series is added once; later redraws read it again instead of adding new data.
		plot.addSeries(new PingSeries(), lineFmt);
		
		// set range boundaries
		plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
		
		// remove the decimal from range tick labels
		plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.RIGHT).setFormat(new Format() {			
			@Override
			public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
				// Truncates to a whole number, so 150.7 is labelled "150".
				int i = ((Number) obj).intValue();
				return new StringBuffer(Integer.toString(i));
			}
			
			@Override
			public Object parseObject(String source, ParsePosition pos) {
				return null;
			}
		});
		
		pie = (PieChart) layout.findViewById(R.id.piePlot);
		successes = new Segment("", 0);
		fails = new Segment("", 0);
		SegmentFormatter formSuccess = new SegmentFormatter(layout.getContext(), R.xml.ping_pie_success_formatter);
		pie.addSegment(successes, formSuccess);
		SegmentFormatter formFail = new SegmentFormatter(layout.getContext(), R.xml.ping_pie_fail_formatter);
		pie.addSegment(fails, formFail);
		
		((PieRenderer) pie.getRenderer(PieRenderer.class)).setDonutSize(0, PieRenderer.DonutMode.PERCENT);
		
		return layout;
	}
	
	/**
	 * Does nothing until the header view and a ping exist.
	 */
	public void setIP() {
		if (ipAddressHeader != null && resultsActivity != null && resultsActivity.ping != null) {
			ipAddressHeader.setText(resultsActivity.ping.getAddress());
		}
	}
	
	public void updateFields() {
		if (getView() != null && resultsActivity != null && resultsActivity.ping != null) {
			((TextView) getView().findViewById(R.id.numSuccesses)).setText(Integer.toString(resultsActivity.ping.getNumSuccesses()));
			((TextView) getView().findViewById(R.id.numFailed)).setText(Integer.toString(resultsActivity.ping.getNumFailed()));
			((TextView) getView().findViewById(R.id.numTotal)).setText(Integer.toString(resultsActivity.ping.getNumTotal()));
			((TextView) getView().findViewById(R.id.pctLoss)).setText(String.format("%.1f", resultsActivity.ping.getLoss()) + "%");
			((TextView) getView().findViewById(R.id.numMax)).setText(String.format("%.0f", resultsActivity.ping.getMax()));
			((TextView) getView().findViewById(R.id.numMin)).setText(String.format("%.0f", resultsActivity.ping.getMin()));
			((TextView) getView().findViewById(R.id.numAvg)).setText(String.format("%.0f", resultsActivity.ping.getAverage()));
			((TextView) getView().findViewById(R.id.numSD)).setText(String.format("%.0f", resultsActivity.ping.getStdDev()));

			// set plot upper bound
			float max = 0;
			// The upper bound comes from the largest time in the plotted window. Below 60 entries
			// that is the whole list; otherwise it is the last element plus offsets 2 to 60 from
			// the end, which makes the same 60 responses PingSeries shows.
			if (resultsActivity.responses.size() < 60) {
				max = resultsActivity.responses.get(0).time;
				for (int i = 1; i < resultsActivity.responses.size(); i++) {
					if (resultsActivity.responses.get(i).time > max)
						max = resultsActivity.responses.get(i).time;
				}
			}
			else {
				max = resultsActivity.responses.get(resultsActivity.responses.size() - 1).time;
				for (int i = 2; i < 61; i++) {
					if (resultsActivity.responses.get(resultsActivity.responses.size() - i).time > max)
						max = resultsActivity.responses.get(resultsActivity.responses.size() - i).time;					
				}
			}
			
			// Rounds up to the next multiple of 50 below 300, or of 100 from 300 on, then adds 1.
			// For example, max 123 gives 151, max 250 gives 301, and max 300 gives 401.
			if (max < 300)
				plot.setRangeUpperBoundary(((int) (max / 50) + 1) * 50 + 1, BoundaryMode.FIXED);
			else
				plot.setRangeUpperBoundary(((int) (max / 100) + 1) * 100 + 1, BoundaryMode.FIXED);
			
			plot.getRangeTitle().pack();
			plot.redraw();
			
			// Setting the values does not repaint, so the pie is redrawn after both are set.
			successes.setValue(resultsActivity.ping.getNumSuccesses());
			fails.setValue(resultsActivity.ping.getNumFailed());
			pie.redraw();
		}
	}
}
