/*
 * Shows a running traceroute as a list and drives it from the action bar. onCreate reads the
 * launching Intent, builds a TraceRouteAgent when an "Agent" extra is present and a
 * TraceRouteDirect otherwise, starts it, and records the hostname in the saved trace history. The
 * trace's notifyUpdate and notifyStateChanged callbacks post to the UI thread to refresh the list
 * and rebuild the options menu, whose pause item is drawn from count, isPaused, pausedTTL and
 * started. The inner adapter flattens traceRoute.hops into rows; finishing or destroying the
 * screen stops the trace.
 */
package net.garnelia.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.garnelia.BaseActivity;
import net.garnelia.GarneLiaApp;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;

public class TraceRouteResultsActivity extends BaseActivity {
	private TraceRouteListAdapter adapter;
	private TraceRoute traceRoute;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traceroute_results);
		setupActionBar();

		Intent intent = getIntent();
		TraceRouteListener traceRouteListener = new TraceRouteListener() {
			@Override
			public void notifyUpdate() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The first list update hides the "Resolving hostname" status shown before
						// start().
						hideStatus();
                        adapter.notifyDataSetChanged();
					}
				});
			}
			@Override
			public void error(String message) {
				hideStatus();
                showMessageAndFinish(message);
			}
			@Override
			public void notifyStateChanged() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						invalidateOptionsMenu();
					}
				});
			}
		};
		if (intent.getStringExtra("Agent") != null) {
			// Missing extras default to TTL 64, count -1, timeout 1 and resolve false; with
			// TraceRouteDirect a count of -1 repeats rounds until stopped.
			traceRoute = new TraceRouteAgent(intent.getStringExtra("Hostname"), intent.getIntExtra("TTL", 64), intent.getIntExtra("Count", -1), intent.getIntExtra("Timeout", 1), intent.getBooleanExtra("Resolve", false), intent.getStringExtra("Agent"), traceRouteListener);
		}
		else {
			traceRoute = new TraceRouteDirect(intent.getStringExtra("Hostname"), intent.getIntExtra("TTL", 64), intent.getIntExtra("Count", -1), intent.getIntExtra("Timeout", 1), intent.getBooleanExtra("Resolve", false), traceRouteListener);
		}
		final String hostname = intent.getStringExtra("Hostname");

		ListView traceRouteListView = (ListView) findViewById(R.id.traceRouteList);
		traceRouteListView.setAdapter(adapter = new TraceRouteListAdapter(this));

		AuditLog.logAction("Traceroute", traceRoute.hostname, "Tools");

		showStatus("Resolving hostname",true);
		traceRoute.start();
		
		setResult(RESULT_OK);
		
		// onCreate runs on the UI thread, so this runs at once. The stored set is copied rather
		// than edited, since a set from getStringSet must not be modified; removing and re-adding
		// the hostname keeps one entry per host and puts it last in this LinkedHashSet.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Set<String> traceRouteLog = new LinkedHashSet<>();
				Set<String> logSet = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", MODE_PRIVATE).getStringSet("TraceRoute Log", new LinkedHashSet<String>());
				SharedPreferences.Editor prefEditor = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs",MODE_PRIVATE).edit();
				if (logSet.size() > 0) {
					traceRouteLog.addAll(logSet);
					traceRouteLog.remove(hostname);
				}
				traceRouteLog.add(hostname);
				prefEditor.putStringSet("TraceRoute Log", traceRouteLog);
				prefEditor.commit();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.traceroute_results, menu);
		// A count of 0 means no rounds remain, so the pause item is hidden. The start icon appears
		// only once a TTL is parked; a started trace that is paused with a probe still in flight
		// keeps the pause icon.
		if (traceRoute.count == 0) {
			menu.findItem(R.id.action_pause).setVisible(false);
		}
		else if (traceRoute.isPaused && traceRoute.pausedTTL > 0) {
			menu.findItem(R.id.action_pause).setIcon(R.drawable.action_start);
		}
		else if (traceRoute.started) {
			menu.findItem(R.id.action_pause).setIcon(R.drawable.action_pause);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// R.id values are not constants in this build, so the ids are compared in turn.
		if (item.getItemId() == android.R.id.home) {
				finish();
				return true;
		} else if (item.getItemId() == R.id.action_pause) {
				// A trace parked at a TTL resumes from it; otherwise the tap pauses it.
				if (traceRoute.isPaused())
					traceRoute.resume();
				else
					traceRoute.pause();
				// Rebuilds the menu right away so onCreateOptionsMenu redraws the pause item from
				// the new state.
				invalidateOptionsMenu();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void finish() {
		// onDestroy stops the trace as well, so stop() can run twice on the same trace.
		if (traceRoute != null) {
			traceRoute.stop();
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Also stops the trace when the screen is recreated without finish, e.g. on rotation.
		if (traceRoute != null) {
			traceRoute.stop();
		}
		super.onDestroy();
	}

	public class TraceRouteListAdapter extends BaseAdapter {
		private final Context context;

	    public TraceRouteListAdapter(Context context) {
	        this.context = context;
	    }
	    
		/**
		 * One row per host of each hop, one "*" row for a hop with no hosts, plus the header row
		 * at position 0. Hops with 1, 0 and 2 hosts give 1 + 1 + 2 + 1 = 5 rows.
		 */
		public int getCount() {
			int hopCount = 0;
			for (int i=0; i<traceRoute.hops.size(); i++) {
				Hop hop = traceRoute.hops.get(i);
				hopCount += (hop.hosts.size() == 0) ? 1 : hop.hosts.size();
			}
			return hopCount + 1;
	    }

	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

		public View getView(int position, View convertView, ViewGroup parent) {
			// Header row: the target, then, once started with maxHops known, the hop limit and
			// packet size, prefixed by ipAddress unless the hostname is already an IPv4 literal.
			if (position == 0) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(R.layout.row_traceroute_title, parent, false);

				((TextView) rowView.findViewById(R.id.textAddress)).setText(traceRoute.hostname);
				if (traceRoute.started && traceRoute.maxHops != 0) {
					if (ITmanUtils.isIPv4Address(traceRoute.hostname)) {
						((TextView) rowView.findViewById(R.id.textStats)).setText(traceRoute.maxHops + " hops max, " + traceRoute.bytes + " byte packet");
					}
					else {
						((TextView) rowView.findViewById(R.id.textStats)).setText(traceRoute.ipAddress + ", " + traceRoute.maxHops + " hops max, " + traceRoute.bytes + " byte packet");
					}
				}
				else {
					((TextView) rowView.findViewById(R.id.textStats)).setText(traceRoute.ipAddress);
				}

				return rowView;
			}
			List<PingResponse> pingResponses = null;
			int hopCount = 0;
			int hostCount = 0;
			int hostIndex = -1;
			int offset = 0;
			// Drops the header row, then walks the hops, adding each one's row count to offset
			// until position falls inside a hop. With hosts 1, 0, 2 and list position 3: position
			// 2 passes hop 1 (offset 1) and the empty hop 2 (offset 2), then lands on hop 3 as
			// host index 0.
			position--;
			int hopIndex;
			for (hopIndex=0; hopIndex<traceRoute.hops.size(); hopIndex++) {
				Hop hop = traceRoute.hops.get(hopIndex);
				hopCount = hopIndex + 1;
				hostCount = hop.hosts.size();
				if (position == offset && hop.hosts.size() == 0) {
					break;
				}
				else if (position >= offset + hop.hosts.size()) {
					offset += (hop.hosts.size() == 0) ? 1 : hop.hosts.size();
				}
				else {
					pingResponses = hop.hostResponses.get(position - offset).pingResponses;
					hostIndex = position - offset;
					break;
				}
			}
			// position lies past the known hops
			if (hopIndex >= traceRoute.hops.size()) {
				hopCount = 1;
				hostIndex = 0;
			}
	        LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View rowView = inflater.inflate(R.layout.row_traceroute_single, parent, false);
			// A hop with several hosts draws start, middle and end bracket images down its rows
			// with its number on the right; a single-host or empty hop shows its number on the
			// left, and the last hop gets the end image.
			if (hostCount > 1) {
				if (hostIndex == 0) {
					((ImageView)rowView.findViewById(R.id.traceImage)).setImageResource(R.drawable.tracert_multi_start);
				}
				else if (hostIndex == hostCount - 1) {
					((ImageView)rowView.findViewById(R.id.traceImage)).setImageResource(R.drawable.tracert_multi_end);
				}
				else {
					((ImageView)rowView.findViewById(R.id.traceImage)).setImageResource(R.drawable.tracert_multi_mid);
				}
				((TextView) rowView.findViewById(R.id.textCountRight)).setText(hopCount + "");
				((TextView) rowView.findViewById(R.id.textCountLeft)).setText("");
			}
			else {
				if (hopCount == traceRoute.hops.size()) {
					((ImageView) rowView.findViewById(R.id.traceImage)).setImageResource(R.drawable.tracert_end);
					((TextView) rowView.findViewById(R.id.textCountRight)).setText("");
					((TextView) rowView.findViewById(R.id.textCountLeft)).setText(hopCount + "");
				}
				else {
					((TextView) rowView.findViewById(R.id.textCountRight)).setText("");
					((TextView) rowView.findViewById(R.id.textCountLeft)).setText(hopCount + "");
				}
			}
			// Shows the first response's address, with its resolved name only when resolve is on
			// and a name exists, and averages time over all responses; the size check keeps the
			// division off zero. Times 10, 12 and 14 ms show "Avg: 12.0 ms" and "Responses: 3".
			if (pingResponses != null && pingResponses.size() > 0) {
				PingResponse pingResponse = pingResponses.get(0);
				((TextView) rowView.findViewById(R.id.textAddress)).setText((pingResponse.resolvedHostname == null || !traceRoute.resolve) ? pingResponse.responseIP : pingResponse.resolvedHostname + " (" + pingResponse.responseIP + ")");
				float averageTime = 0;
				for (int i=0; i<pingResponses.size(); i++) {
					averageTime += pingResponses.get(i).time;
				}
				averageTime/=pingResponses.size();
				((TextView) rowView.findViewById(R.id.textAverage)).setText("Avg: " + String.format("%.1f",averageTime) + " ms");
				((TextView) rowView.findViewById(R.id.textResponses)).setText("Responses: " + pingResponses.size());
			}
			else {
				((TextView) rowView.findViewById(R.id.textAddress)).setText("*");
				((TextView) rowView.findViewById(R.id.textAverage)).setText("");
				((TextView) rowView.findViewById(R.id.textResponses)).setText("");
			}
	        return rowView;
	    }
	}
}
