/*
 * Shows a running ping as two swipeable pages, with action-bar tabs kept in step with a ViewPager.
 * The first page is a summary with counters, a 60-point latency line and a success/failure pie;
 * the second is a log list. onCreate builds the ping session from the launching intent's extras
 * and attaches a PingSessionListener, and the logs page calls resume on the session when its view
 * is created. The session, the result list, the log adapter, the stats fragment and the chart
 * objects are static fields, which is how the static fragment classes and LatencySeries reach them
 * without a reference to the activity. refreshStats rereads the session's totals, then rescales
 * and redraws both charts.
 */
package com.lorlara.garnelia.tools;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.PieRenderer;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.lorlara.garnelia.BaseActivity2;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.auditlog.AuditLog;
import com.lorlara.garnelia.utils.AppUtils;

import java.util.ArrayList;

public class PingResultsActivity extends BaseActivity2 implements ActionBar.TabListener {
    PingPagerAdapter pagerAdapter;
    ViewPager pager;
    /**
     * Static so the nested static fragments can read it; each onCreate replaces it, so only the
     * latest activity's session is held here.
     */
    static PingSession pingSession;
    /**
     * LatencySeries and refreshStats read this list from the end, treating the last element as the
     * newest point.
     */
    static ArrayList<PingResult> results = new ArrayList<PingResult>();
    static ArrayAdapter logAdapter;
    /**
     * Set in PingStatsFragment.onCreateView to the fragment whose view was created most recently.
     */
    static PingStatsFragment statsFragment;
    String hostname;
    int count;
    /**
     * paused holds the state the pause item last toggled to; pauseRequested is copied from paused
     * each time the menu is built with the item visible.
     */
    private boolean paused = false;
    private boolean pauseRequested = false;
    private static XYPlot pingPlot;
    private static PieChart pieChart;
    private static Segment successSegment;
    private static Segment failSegment;
    /**
     * Largest latency in the plotted window, recomputed on every refreshStats call and used to
     * size the plot's range.
     */
    private static float maxLatency;

    @Override
    public void onTabReselected(ActionBar.Tab tab,
                                FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab,
                              FragmentTransaction fragmentTransaction) {
        // Tab positions match pager page indexes because onCreate adds one tab per adapter page,
        // in order.
        pager.setCurrentItem(tab.getPosition());

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab,
                                FragmentTransaction fragmentTransaction) {
    }

    private void enableHomeUp()
    {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void finish() {
        super.finish();
        // Pauses the session whenever the activity finishes, including through the home item,
        // which calls finish().
        pingSession.pause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping_results);

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        actionBar.setDisplayHomeAsUpEnabled(true);
        enableHomeUp();

        pagerAdapter = new PingPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Page swipes go to PageChangeListener along with the action bar; tab taps come back
        // through onTabSelected, which moves the pager.
        pager.setOnPageChangeListener(new PageChangeListener(this, actionBar));

        // One tab per page, titled by getPageTitle, so positions 0 and 1 become Summary and Logs.
        for(int i = 0; i < pagerAdapter.getCount(); i++){
            actionBar.addTab(actionBar.newTab()
                    .setText(pagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }

        Intent intent = getIntent();

        // An Agent extra selects an AgentPingSession; otherwise a NativePingSession is used when
        // AppUtils.supportsNativePing() is true and a PingTask when it is not. All three get the
        // same hostname, count, timeout, size and fragmentation extras.
        if(intent.getStringExtra("Agent") != null){
            pingSession = new AgentPingSession(
                    intent.getStringExtra("Hostname"),
                    intent.getIntExtra("Count", -1),
                    intent.getIntExtra("Timeout", 1),
                    intent.getIntExtra("Size", 52),
                    intent.getBooleanExtra("Frag", false),
                    intent.getStringExtra("Agent"));
        } else {
            pingSession = AppUtils.supportsNativePing() ? new NativePingSession(
                    intent.getStringExtra("Hostname"),
                    intent.getIntExtra("Count", -1),
                    intent.getIntExtra("Timeout", 1),
                    intent.getIntExtra("Size", 52),
                    intent.getBooleanExtra("Frag", false))
                    :
                    new PingTask(
                    intent.getStringExtra("Hostname"),
                    intent.getIntExtra("Count", -1),
                    intent.getIntExtra("Timeout", 1),
                    intent.getIntExtra("Size", 52),
                    intent.getBooleanExtra("Frag", false));
        }

        hostname = intent.getStringExtra("Hostname");
        count = intent.getIntExtra("Count", -1);

        AuditLog.log("Ping", pingSession.target, "Tools");
        // Result code 1 tells the settings screen to reload its log.
        setResult(1);

        // The listener is attached last, after the session, hostname and count have been set.
        pingSession.addListener(new PingSessionListener(this));
    }

    /**
     * Exposes a fixed 60-point window of the newest results to the latency plot. It reads the
     * static results list on every call, so each redraw picks up new data.
     */
    static class LatencySeries implements XYSeries{

        @Override
        public String getTitle() {
            return "Time";
        }

        @Override
        public int size() {
            return 60;
        }

        @Override
        public Number getX(int i) {
            // x runs from 60 for i = 0 down to 1 for i = 59, which puts the newest point at the
            // right edge.
            return Integer.valueOf(60 - i);
        }

        @Override
        public Number getY(int i) {
            // i counts back from the newest result. With 10 results, i = 0 reads results[9], i = 9
            // reads results[0], and i = 10 to 59 plot 0.
            if(i < results.size()){
                // Failed results plot as 0.
                if (results.get(results.size() - i - 1).failed) {
                    return Integer.valueOf(0);
                }
                return results.get(results.size() - i - 1).latency;
            } else {
                return Integer.valueOf(0);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ping_results, menu);

        // Once results.size() reaches count, the pause item is hidden. The default count of -1 can
        // never equal a size, so in that case the item always stays visible.
        if(results.size() == count){
            menu.findItem(R.id.action_pause).setVisible(false);
        } else {
            // While paused, the item shows the play icon; otherwise it keeps the icon from the
            // menu resource. In both branches pauseRequested is synced to paused.
            if(paused){
                menu.findItem(R.id.action_pause).setIcon(R.drawable.tools_play);
                pauseRequested = true;
            } else {
                pauseRequested = false;
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_pause:
                // The toggle acts only while pauseRequested matches paused, that is after the menu
                // has been rebuilt for the current state. invalidateOptionsMenu then rebuilds the
                // menu, which swaps the icon and resyncs pauseRequested.
                if(pauseRequested == paused){
                    if(pauseRequested){
                        paused = false;
                        pingSession.resume();
                    } else {
                        paused = true;
                        pingSession.pause();
                    }
                    invalidateOptionsMenu();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Summary page. Its text fields and charts are filled from the static pingSession when the
     * view is created, then updated through refreshStats and refreshHeader.
     */
    public static class PingStatsFragment extends android.support.v4.app.Fragment {

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_ping_stats, container, false);
            // Each new view replaces the static reference, so later refreshes reach the fragment
            // built last.
            statsFragment = this;

            ((TextView)rootView.findViewById(R.id.ipAddressHeader)).setText(pingSession.getAddress());
            ((TextView)rootView.findViewById(R.id.numSuccesses)).setText(Integer.toString(pingSession.getSuccesses()));
            ((TextView)rootView.findViewById(R.id.numFailed)).setText(Integer.toString(pingSession.getFailed()));
            ((TextView)rootView.findViewById(R.id.numTotal)).setText(Integer.toString(pingSession.getTotal()));
            ((TextView)rootView.findViewById(R.id.pctLoss)).setText(String.format("%.3f", pingSession.getLossPercent()) + "%");
            ((TextView)rootView.findViewById(R.id.numMax)).setText(String.format("%.1f", pingSession.getMax()));
            ((TextView)rootView.findViewById(R.id.numMin)).setText(String.format("%.1f", pingSession.getMin()));
            ((TextView)rootView.findViewById(R.id.numAvg)).setText(String.format("%.1f", pingSession.getAverage()));
            ((TextView)rootView.findViewById(R.id.numSD)).setText(String.format("%.1f", pingSession.getStdDev()));

            pingPlot = (XYPlot) rootView.findViewById(R.id.pingPlot);
            // Green line with no vertex, fill or point-label formatting, so only the line is
            // drawn.
            LineAndPointFormatter formatter  = new LineAndPointFormatter(Color.rgb(70, 160, 45), null, null, null);

            formatter.getLinePaint().setStrokeWidth(5);
            pingPlot.addSeries(new LatencySeries(), formatter);

            pingPlot.getGraphWidget().setRangeLabelWidth(10);
            // Removes the legend, both axis labels and the title from the layout, leaving the
            // graph to fill the view.
            pingPlot.getLayoutManager().remove(pingPlot.getLegendWidget());
            pingPlot.getLayoutManager().remove(pingPlot.getDomainLabelWidget());
            pingPlot.getLayoutManager().remove(pingPlot.getRangeLabelWidget());
            pingPlot.getLayoutManager().remove(pingPlot.getTitleWidget());
            // Domain ticks every 10 points across the 60-point window. The range is split into 6
            // steps, its bottom is held at 0, and refreshStats sets its top.
            pingPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 10);
            pingPlot.setRangeStep(XYStepMode.SUBDIVIDE, 6);
            pingPlot.getGraphWidget().setRangeAxisLeft(false);
            pingPlot.setRangeBottomMax(0);
            pingPlot.setPlotPadding(0, 0, 0, 0);
            pingPlot.setPlotMargins(0, 0, 0, 0);
            pingPlot.setRangeValueFormat(new RangeLabelFormatter(this));


            pieChart = (PieChart) rootView.findViewById(R.id.piePlot);
            pieChart.getPieWidget().setPadding(0, 0, 0, 0);
            pieChart.setPadding(0, 0, 0, 0);

            // Both segments start at 0 and get their proportions in refreshStats.
            successSegment = new Segment("", 0);
            failSegment = new Segment("", 0);

            SegmentFormatter sf1 = new SegmentFormatter();
            SegmentFormatter sf2 = new SegmentFormatter();

            sf1.configure(getContext().getApplicationContext(), R.xml.ping_pie_success_formatter);
            sf2.configure(getContext().getApplicationContext(), R.xml.ping_pie_fail_formatter);
            pieChart.addSegment(successSegment, sf1);
            pieChart.addSegment(failSegment, sf2);
            ((PieRenderer)pieChart.getRenderer(PieRenderer.class)).setDonutSize(0, PieRenderer.DonutMode.PERCENT);


            return rootView;
        }

        public void refreshHeader(){
            // Before the view exists there is nothing to set; onCreateView sets the header itself.
            if(getView() == null){
                return;
            }

            TextView view = (TextView) getView().findViewById(R.id.ipAddressHeader);
            view.setText(pingSession.getAddress());
        }

        public void refreshStats(){
            // Refresh calls that arrive before the view exists do nothing.
            if(getView() == null){
                System.out.println();
                return;
            }
            ((TextView) getView().findViewById(R.id.numSuccesses)).setText(Integer.toString(pingSession.getSuccesses()));
            ((TextView) getView().findViewById(R.id.numFailed)).setText(Integer.toString(pingSession.getFailed()));
            ((TextView) getView().findViewById(R.id.numTotal)).setText(Integer.toString(pingSession.getTotal()));
            ((TextView) getView().findViewById(R.id.pctLoss)).setText(String.format("%.1f", pingSession.getLossPercent()) + "%");
            ((TextView)getView().findViewById(R.id.numMax)).setText(String.format("%.0f", pingSession.getMax()));
            ((TextView)getView().findViewById(R.id.numMin)).setText(String.format("%.0f", pingSession.getMin()));
            ((TextView)getView().findViewById(R.id.numAvg)).setText(String.format("%.0f", pingSession.getAverage()));
            ((TextView)getView().findViewById(R.id.numSD)).setText(String.format("%.0f", pingSession.getStdDev()));

            // Highest latency among the last 60 results
            if(results.size() < 60){
                // With fewer than 60 results, every result is scanned.
                maxLatency = results.get(0).latency;
                for(int i = 1; i < results.size(); i++){
                    if(results.get(i).latency > maxLatency){
                        maxLatency = results.get(i).latency;
                    }
                }
            } else {
                // With 60 or more, the scan starts at the newest result and checks the 59 before
                // it (i = 2 to 60), the same window LatencySeries plots.
                maxLatency = results.get(results.size() - 1).latency;
                for(int i  = 2; i < 61; i++){
                    if(results.get(results.size() - i).latency > maxLatency){
                        maxLatency = results.get(results.size() - i).latency;
                    }
                }
            }

            // Rounds maxLatency up to the next multiple of 50 below 300, otherwise of 100, then
            // adds 1. So 120 gives 151, an exact 100 also gives 151, and 350 gives 401.
            if(maxLatency < 300){
                pingPlot.setRangeTopMin(((int)(maxLatency / 50) + 1) * 50 + 1);
            } else {
                pingPlot.setRangeTopMin(((int)(maxLatency / 100) + 1) * 100 + 1);
            }
            // Resizes the label widget to the new range labels before the redraw.
            pingPlot.getRangeLabelWidget().pack();
            pingPlot.redraw();
            // At exactly 0% or 100% loss, one segment gets a tiny value instead of 0, so both
            // segments stay positive. Between those, a loss of 25 gives success 0.75 and fail
            // 0.25.
            if(pingSession.getLossPercent() == 0){

                successSegment.setValue(.999999);
                failSegment.setValue(.000001);
            } else if(pingSession.getLossPercent() == 100){
                failSegment.setValue(.999999);
                successSegment.setValue(.000001);
            } else{
                successSegment.setValue(1.0f - (pingSession.getLossPercent() / 100));
                failSegment.setValue(pingSession.getLossPercent() / 100);
            }
            pieChart.redraw();
        }
    }

    /**
     * Log page. It binds a PingLogAdapter over the shared results list and stores it in the static
     * logAdapter field.
     */
    public static class PingLogsFragment extends android.support.v4.app.Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_ping_logs, container, false);
            ListView listView = (ListView) rootView.findViewById(R.id.pingLogsView);

            logAdapter = new PingLogAdapter(this, getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, results);
            listView.setAdapter(logAdapter);

            // The session is resumed here, when this page's view is built, after onCreate has
            // created pingSession.
            pingSession.resume();

            return rootView;
        }
    }

    /**
     * Two fixed pages: index 0 gets a new PingStatsFragment and any other index a new
     * PingLogsFragment.
     */
    public class PingPagerAdapter extends android.support.v4.app.E {
        public PingPagerAdapter(android.support.v4.app.FragmentManager fm){
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int i) {
            android.support.v4.app.Fragment fragment;
            if(i == 0) {
                fragment = new PingStatsFragment();
                Bundle args = new Bundle();
                // Each page's argument bundle holds its 1-based page number, under key "0" for
                // stats and "1" for logs.
                args.putInt("0", i + 1);
                fragment.setArguments(args);
            } else {
                fragment = new PingLogsFragment();
                Bundle args = new Bundle();
                args.putInt("1", i + 1);
                fragment.setArguments(args);
            }

            return fragment;
        }

        public CharSequence getPageTitle(int position){
            switch(position){
                case 0:
                    return "Summary";
                case 1:
                    return "Logs";
            }
            // Positions other than 0 and 1 have no title; onCreate only asks for 0 to getCount() -
            // 1.
            return null;
        }
    }
}
