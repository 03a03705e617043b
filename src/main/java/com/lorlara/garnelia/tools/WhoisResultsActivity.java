/*
 * Looks up whois data for a hostname from the launching intent by connecting to port 43 of a
 * server chosen from the hostname's last dot-separated label, and shows the reply on two swipeable
 * pages tied to action-bar tabs. onCreate builds the summary adapter, pager and tabs, then hands
 * the connection a WhoisResponseListener built on this activity. The raw fragment shows reply text
 * through loadRawData, while parseWhois in the parsed fragment turns "key: value" lines into the
 * static parsedData map and nameServers list and then has WhoisSummaryAdapter recount its rows.
 * Static fields link the pieces, so parseWhois needs the parsed fragment's view, which creates
 * parsedData, to exist first.
 */
package com.lorlara.garnelia.tools;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlara.garnelia.BaseActivity2;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.auditlog.AuditLog;
import com.lorlara.garnelia.terminal.TelnetConnection;
import com.lorlara.garnelia.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class WhoisResultsActivity extends BaseActivity2 implements ActionBar.TabListener {

	TelnetConnection whoisClient;
	/**
	 * Each fragment overwrites its static field with itself in onCreateView, so callers reach the
	 * most recently created instance rather than these initial ones.
	 */
	static WhoisRawFragment rawFragment = new WhoisRawFragment();
	static WhoisParsedFragment parsedFragment = new WhoisParsedFragment();
	/**
	 * Maps lowercased whois keys to values; recreated empty whenever the parsed fragment builds
	 * its view. A key seen twice keeps its last value.
	 */
	static HashMap<String, String> parsedData;
	/**
	 * Lowercased name-server entries without duplicates; parseWhois only adds to it, and its size
	 * sets the Name Servers section of the summary.
	 */
	static ArrayList<String> nameServers = new ArrayList<String>();
	static ListView parsedList;
	static WhoisSummaryAdapter summaryAdapter;
	String hostname;
	WhoisPagerAdapter pagerAdapter;
	ViewPager pager;
	/**
	 * resultSet decides whether leaving by Up reports result code 1; isComOrNet is set in onCreate
	 * from the hostname's last label.
	 */
	boolean isComOrNet = false, resultSet = false;
	
	/**
	 * Tab navigation mode lets the tabs added in onCreate show, and Up is handled in
	 * onOptionsItemSelected.
	 */
	private void configureActionBar(){
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whois_results);
		
		configureActionBar();
		
		// Assigned before the pager is set up so the parsed fragment's onCreateView can attach it
		// to its list and parseWhois can call populateRows on it.
		WhoisResultsActivity.summaryAdapter = new WhoisSummaryAdapter(this);
		
		pagerAdapter = new WhoisPagerAdapter(getSupportFragmentManager());
		
		pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		// Swipes go to WhoisPageChangeListener, while picking a tab moves the pager in
		// onTabSelected.
		pager.setOnPageChangeListener(new WhoisPageChangeListener(this));
		
		// Set up tabs.
		for(int i = 0; i < pagerAdapter.a(); i++){
			// One tab per page in index order: a() returns 2 and d(i) gives "Summary" then "Raw
			// Data", so a tab's position equals its page index.
			getActionBar().addTab(getActionBar().newTab().setText(pagerAdapter.d(i)).setTabListener(this));
		}
		
		hostname = getIntent().getStringExtra("Hostname");
		String[] domainParts = hostname.split("\\.");
		if(domainParts[domainParts.length-1].equals("com") || domainParts[domainParts.length - 1].equals("net")){
			isComOrNet = true;
		}
		// Query the whois server of the top-level domain; for an IP address, ARIN's server.
		whoisClient = new TelnetConnection(domainParts[domainParts.length - 1].matches("\\d+") ? "whois.arin.net" : domainParts[domainParts.length - 1] + ".whois-servers.net", 43);
		// The lookup is written to the audit log under Tools, and the listener is attached before
		// connect() so it is in place when the reply arrives.
		showProgress("Retrieving data", true);
		AuditLog.log("Whois", hostname, "Tools");
		whoisClient.setListener(new WhoisResponseListener(this));
		whoisClient.connect();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.whois_results, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			// Unless resultSet is true, leaving by Up hands result code 1 to the starting
			// activity; the activity finishes either way.
			if(!resultSet){
				setResult(1);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		// Works because tabs were added in page order, so tab position is the page index.
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}
	
	/**
	 * b(i) builds a new fragment per call, index 0 the parsed summary and any other index the raw
	 * text; d(position) gives tab titles and null past index 1.
	 */
	public class WhoisPagerAdapter extends android.support.v4.app.E {
        public WhoisPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment b(int i) {
            Fragment fragment;
            Bundle args;
            if(i==0){
            	fragment = new WhoisParsedFragment();
            	args = new Bundle();
            	args.putInt("0", 1);
            } else {
            	fragment = new WhoisRawFragment();
            	args = new Bundle();
            	args.putInt("1", 2);
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int a() {
        	// This method drives how many swipe-able pages are displayed.
            return 2;
        }

        public CharSequence d(int position) {
        	switch(position){
        	case 0:
        		return "Summary";
        	case 1:
        		return "Raw Data";
        	}
        	return null;
        }
    }
	
	public static class WhoisRawFragment extends Fragment {
		/**
		 * Static so the view from the latest onCreateView can be reached; null until a raw
		 * fragment's view is first created.
		 */
		public static View rawView;
		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
		{
			rawView = inflater.inflate(R.layout.fragment_whois_raw, container, false);
			rawFragment = this;
			return rawView;
		}
		public void loadRawData(final String data)
		{
			// The text is applied on the UI thread through RawDataTask, so a caller off that
			// thread can use this method.
			AppUtils.runOnUiThread(new RawDataTask(this, data));
		}
	}
	
	public static class WhoisParsedFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
		{
			View parsedView = inflater.inflate(R.layout.fragment_whois_parsed, container, false);
			parsedFragment = this;
			// Each new view starts with an empty map, dropping earlier parsed values; nameServers
			// is not reset here.
			parsedData = new HashMap<String, String>();
			parsedList = (ListView)parsedView.findViewById(R.id.whoisParsedList);
			parsedList.setAdapter(summaryAdapter);
			return parsedView;
		}
		
		/**
		 * Counts spaces before the first other character; an empty or all-space line gives 0, and
		 * tabs are not counted, so "\tabc" also gives 0.
		 */
		int leadingSpaces(String line)
		{
			for(int i = 0; i < line.length(); i++){
				if(line.charAt(i) != ' '){
					return i;
				}
			}
			return 0;
		}
		
		public void parseWhois(String data)
		{
			// Split by linebreaks first.
			String[] lines = data.split("\n");
			for(int i = 0; i < lines.length; i++){
				String line = lines[i];
				// The key is the text before the first colon and the value the text after it, both
				// trimmed, which also drops a trailing \r from CRLF replies. For example
				// "Registrar: Example Inc" gives key "registrar" and value "Example Inc".
				if(line.contains(":")){
					String key = line.substring(0, line.indexOf(":")).trim();
					String val = line.substring(line.indexOf(":") + 1).trim();
					// An empty value means the value lies on following lines: leading blank lines
					// are skipped, then trimmed lines are joined with newlines while each is
					// indented at least as far as the key line, stopping at a blank or
					// less-indented line or the end. The outer loop still visits those lines, so
					// one holding a colon is also stored under its own key.
					if(val.length() == 0){
						// Spaced lines, read the following line values until we stop using a new line.
						String parsedVal = new String();
						int initSpaces = leadingSpaces(line);
						for(int j = (i+1); j < lines.length; j++){
							String nextLine = lines[j];
							nextLine = nextLine.trim();
							if(nextLine.length() == 0 && parsedVal.length() == 0){
								continue;
							} else if(nextLine.length() == 0){
								// Done! This is value.
								val = parsedVal.trim();
								break;
							}
							// With "Name Servers:" at indent 0, then "   NS1.EXAMPLE.COM", "
							// NS2.EXAMPLE.COM" and a blank line, the value becomes
							// "NS1.EXAMPLE.COM\nNS2.EXAMPLE.COM".
							if(initSpaces <= leadingSpaces(lines[j])){
								parsedVal += nextLine + "\n";
							} else {
								// Done! This is value.
								val = parsedVal.trim();
								break;
							}
						}
						// Both break paths and running off the end leave the same text, so this
						// assignment gives the final value.
						val = parsedVal.trim();
					}
					// Replaces each pair of spaces in one pass, so four spaces shrink to two, not
					// one.
					val = val.replace("  ", " ");
					key = key.toLowerCase();
					parsedData.put(key, val);
					// The value is split into lines and each lowercased line is added once, so
					// "NS1.EXAMPLE.COM" seen twice is kept only as "ns1.example.com".
					if(key.contains("name server") || key.contains("dns server") || key.contains("domain server")){
						// Also add to nameServers arraylist.
						String[] dns = val.split("\n");
						for(int j = 0; j < dns.length; j++){
							dns[j] = dns[j].toLowerCase();
							if(!nameServers.contains(dns[j])){
								nameServers.add(dns[j]);
							}
						}
					}
				}
			}
			summaryAdapter.populateRows();
		}
	}
	
	/**
	 * Lays the summary out as a title row and a Name row, then up to four sections, each a heading
	 * plus one row per field found; populateRows sets the counts and getView walks the sections in
	 * the same order.
	 */
	class WhoisSummaryAdapter extends BaseAdapter {

		private Context context;
		/**
		 * rowCount is 0 until populateRows runs, so the list starts empty.
		 */
		private int rowCount, dateCount = 0, contactCount = 0, registrarCount = 0;
		// Strings for results.
		private String registrar, status, registrarServer, expiration, created, updated, admin, technical, billing, registrant;
		
		public WhoisSummaryAdapter(Context context)
		{
			super();
			this.context = context;
			rowCount = 0;
		}
		
		/**
		 * Expiration and technical count once each, since "expiry date" and "tech name" are read
		 * only when the first key is missing.
		 */
		public void populateRows(){
			registrarCount = 0;
			dateCount = 0;
			contactCount = 0;
			
			if(parsedData.containsKey("registrar")){
				registrar = parsedData.get("registrar");
				registrarCount++;
			}
			if(parsedData.containsKey("status")){
				status = parsedData.get("status");
				registrarCount++;
			}
			if(parsedData.containsKey("registrar whois server")){
				registrarServer = parsedData.get("registrar whois server");
				registrarCount++;
			}
			if(parsedData.containsKey("expiration date")){
				expiration = parsedData.get("expiration date");
				dateCount++;
			} else if(parsedData.containsKey("expiry date")){
				expiration = parsedData.get("expiry date");
				dateCount++;
			}
			if(parsedData.containsKey("creation date")){
				created = parsedData.get("creation date");
				dateCount++;
			}
			if(parsedData.containsKey("updated date")){
				updated = parsedData.get("updated date");
				dateCount++;
			}
			if(parsedData.containsKey("registrant")){
				registrant = parsedData.get("registrant");
				contactCount++;
			}
			if(parsedData.containsKey("technical contact")){
				technical = parsedData.get("technical contact");
				contactCount++;
			} else if(parsedData.containsKey("tech name")){
				technical = parsedData.get("tech name");
				contactCount++;
			}
			if(parsedData.containsKey("administrative contact")){
				admin = parsedData.get("administrative contact");
				contactCount++;
			}
			if(parsedData.containsKey("billing contact")){
				billing = parsedData.get("billing contact");
				contactCount++;
			}
			

			// First row is section header for Domain Info. Second is Host Name.
			rowCount = 2;
			// Each non-empty section adds its info rows plus one heading row.
			if(registrarCount > 0){
				// For example registrar and status (2), creation and expiration dates (2), no
				// contacts and 2 name servers give 2 + 3 + 3 + 0 + 3 = 11 rows.
				rowCount = rowCount + (registrarCount+1);
			}
			if(dateCount > 0){
				rowCount = rowCount + (dateCount+1);
			}
			if(contactCount > 0){
				rowCount = rowCount + (contactCount+1);
			}
			if(nameServers.size() > 0){
				rowCount = rowCount + (nameServers.size()+1);
			}
		}
		
		@Override
		public int getCount() {
			return rowCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater i = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// After the two fixed rows, the position is reduced by each earlier section's size
			// (count plus heading) until it lands inside a section, where 0 is the heading and 1
			// to count are its rows.
			if(position == 0){
				view = i.inflate(R.layout.row_section_title, null);
				((TextView)view.findViewById(R.id.textTitle)).setText("Domain Information");
				return view;
			}
			if(position == 1){
				view = i.inflate(android.R.layout.simple_list_item_1, null);
				((TextView)view.findViewById(android.R.id.text1)).setText("Name: " + hostname);
				return view;
			}
			position = position - 2;
			// A section owns offsets 0 to its count. With registrarCount 2, offset 4 is outside;
			// subtracting 3 gives 1, the first date row.
			if(registrarCount > 0 && registrarCount >= position){
				if(position == 0){
					view = i.inflate(R.layout.row_section_title, null);
					((TextView)view.findViewById(R.id.textTitle)).setText("Registrar Info");
					return view;
				}
				if(position == 1){
					// Registrar name row. If null, show the registrarServer row. If that's null, show status row.
					view = i.inflate(android.R.layout.simple_list_item_1, null);
					if(registrar != null){
						((TextView)view.findViewById(android.R.id.text1)).setText("Name: " + registrar);
					} else if(registrarServer != null){
						((TextView)view.findViewById(android.R.id.text1)).setText("Server: " + registrarServer);
					} else {
						((TextView)view.findViewById(android.R.id.text1)).setText("Status: " + status);
					}
					return view;
				}
				if(position == 2){
					// Registrar, show registrarServer row. If null, show status row.
					view = i.inflate(android.R.layout.simple_list_item_1, null);
					if(registrarServer != null){
						((TextView)view.findViewById(android.R.id.text1)).setText("Server: " + registrarServer);
					} else {
						((TextView) view.findViewById(android.R.id.text1)).setText("Status: " + status);
					}
					return view;
				}
				if(position == 3){
					view = i.inflate(android.R.layout.simple_list_item_1, null);
					((TextView)view.findViewById(android.R.id.text1)).setText("Status: " + status);
					return view;
				}
			}
			position = position - (registrarCount > 0 ? registrarCount+1 : 0);
			// Show dates info.
			if(dateCount > 0 && dateCount >= position){
				if(position == 0){
					view = i.inflate(R.layout.row_section_title, null);
					((TextView)view.findViewById(R.id.textTitle)).setText("Important Dates");
					return view;
				}
				if(position == 1){
					// Show created first, then updated, then expiration.
					view = i.inflate(android.R.layout.simple_list_item_1, null);
					if(created != null){
						((TextView)view.findViewById(android.R.id.text1)).setText("Created: " + created);
					} else if(updated != null){
						((TextView)view.findViewById(android.R.id.text1)).setText("Updated: " + updated);
					} else {
						((TextView)view.findViewById(android.R.id.text1)).setText("Expires: " + expiration);
					}
					return view;
				}
				if(position == 2){
					view = i.inflate(android.R.layout.simple_list_item_1, null);
					if(updated != null){
						((TextView)view.findViewById(android.R.id.text1)).setText("Updated: " + updated);
					} else {
						((TextView)view.findViewById(android.R.id.text1)).setText("Expires: " + expiration);
					}
					return view;
				}
				if(position == 3){
					view = i.inflate(android.R.layout.simple_list_item_1, null);
					((TextView)view.findViewById(android.R.id.text1)).setText("Expires: " + expiration);
					return view;
				}
			}
			position = position - (dateCount > 0 ? dateCount+1 : 0);
			// Show contact info.
			if(contactCount > 0 && contactCount >= position){
				if(position == 0){
					view = i.inflate(R.layout.row_section_title, null);
					((TextView)view.findViewById(R.id.textTitle)).setText("Contacts");
					return view;
				}
				if(position == 1){
					// Show registrant first. If null, show admin row. Then technical. Then billing.
					view = i.inflate(android.R.layout.simple_list_item_1, null);
					if(registrant != null){
						((TextView)view.findViewById(android.R.id.text1)).setText("Registrant: " + registrant);
					} else if(admin != null){
						((TextView)view.findViewById(android.R.id.text1)).setText("Admin: " + admin);
					} else if(technical != null){
						((TextView)view.findViewById(android.R.id.text1)).setText("Technical: " + technical);
					} else {
						((TextView)view.findViewById(android.R.id.text1)).setText("Billing: " + billing);
					}
					return view;
				}
				if(position == 2){
					// Show admin first. If null, show technical row, then billing.
					view = i.inflate(android.R.layout.simple_list_item_1, null);
					if(admin != null){
						((TextView)view.findViewById(android.R.id.text1)).setText("Admin: " + admin);
					} else if(technical != null){
						((TextView)view.findViewById(android.R.id.text1)).setText("Technical: " + technical);
					} else {
						((TextView)view.findViewById(android.R.id.text1)).setText("Billing: " + billing);
					}
					return view;
				}
				if(position == 3){
					// Show technical row. If null, show billing.
					view = i.inflate(android.R.layout.simple_list_item_1, null);
					if(technical != null){
						((TextView)view.findViewById(android.R.id.text1)).setText("Technical: " + technical);
					} else {
						((TextView)view.findViewById(android.R.id.text1)).setText("Billing: " + billing);
					}
					return view;
				}
				if(position == 4){
					// Final contact row, billing.
					view = i.inflate(android.R.layout.simple_list_item_1, null);
					((TextView)view.findViewById(android.R.id.text1)).setText("Billing: " + billing);
					return view;
				}
			}
			position = position - (contactCount > 0 ? contactCount+1 : 0);
			// Show nameServers info.
			if(nameServers.size() > 0 && nameServers.size() >= position){
				if(position == 0){
					view = i.inflate(R.layout.row_section_title, null);
					((TextView)view.findViewById(R.id.textTitle)).setText("Name Servers");
					return view;
				}
				// Rows after the heading index nameServers from 0, so offset 1 shows the first
				// entry.
				view = i.inflate(android.R.layout.simple_list_item_1, null);
				((TextView)view.findViewById(android.R.id.text1)).setText(nameServers.get(position-1));
				return view;
			}
			// A position past every section returns the view passed in unchanged, which may be
			// null.
			return view;
		}
	}
}
