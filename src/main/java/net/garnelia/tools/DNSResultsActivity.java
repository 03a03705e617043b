package net.garnelia.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import net.garnelia.BaseActivity;
import net.garnelia.GarneLiaApp;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;

public class DNSResultsActivity extends BaseActivity 
{
	
	/**
	 * Reads the three record lists directly; its row count changes only through updateCount.
	 */
	DNSListAdapter adapter;
	/**
	 * Filled by performLookup and read by the adapter only after updateCount has run.
	 */
	ArrayList<Record> answer;
	/**
	 * Holds only NSRecord objects.
	 */
	ArrayList<Record> authority;
	/**
	 * Holds the A records returned by the name server address lookups.
	 */
	ArrayList<Record> additional;

	/**
	 * Holds the checkbox view id from the intent until performLookup reuses it for each record's
	 * type code.
	 */
	int type;
	String hostname;
	/**
	 * Blank means the query goes to 8.8.8.8.
	 */
	String server;
	
	ListView list;
	
	/* Run the query and sort the records into the answer, authority and additional sections */
	private void performLookup()
	{
		Lookup lookup = null;
		
		try
		{
			// Each view id maps to the code that the loop below and getView test for, e.g. checkMX
			// to 15.
			// R.id values are not constants in this build, so the ids are compared in turn.
			if(type == R.id.checkA)
				lookup = new Lookup(hostname, 1);
			else if(type == R.id.checkAny)
				lookup = new Lookup(hostname, 255);
			else if(type == R.id.checkAAAA)
				lookup = new Lookup(hostname, 28);
			else if(type == R.id.checkCNAME)
				lookup = new Lookup(hostname, 5);
			else if(type == R.id.checkMX)
				lookup = new Lookup(hostname, 15);
			else if(type == R.id.checkSOA)
				lookup = new Lookup(hostname, 6);
			else if(type == R.id.checkTXT)
				lookup = new Lookup(hostname, 16);
			else if(type == R.id.checkNS)
				lookup = new Lookup(hostname, 2);
		}
		catch (TextParseException e1)
		{
			// The Lookup constructor throws TextParseException when the hostname cannot be parsed
			// as a DNS name, so this happens before any query is sent.
			showMessageAndFinish("Error connecting to hostname");
			return;
		}

		SimpleResolver resolver = null;
		
		try
		{
			// SimpleResolver turns the server text into an address, which is where
			// UnknownHostException comes from, and it queries the standard DNS port 53.
			if(server.isEmpty())
				resolver = new SimpleResolver("8.8.8.8");
			else
				resolver = new SimpleResolver(server);

			lookup.setResolver(resolver);
		}
		catch (UnknownHostException e)
		{
			showMessageAndFinish("Error connecting to server");
			return;
		}

		// A null cache keeps this query's results out of dnsjava's permanent cache, so repeat
		// lookups reach the server again.
		lookup.setCache(null);
		// run() blocks until the query is answered or fails, and it returns null when the lookup
		// produced no records.
		Record[] records = lookup.run();
		
		if(records != null)
		{
			String serverString = "Server: " + resolver.getAddress().getAddress().getHostAddress() + " #" + resolver.getAddress().getPort();
			for(int i = 0; i < records.length; i++)
			{
				Record rec = records[i];
				
				// From here on, type holds the record's type code instead of the view id that
				// chose the query.
				type = rec.getType();
				
				// These are the standard DNS type numbers: 2 is NS, and 1, 28, 5, 6, 15 and 16 are
				// A, AAAA, CNAME, SOA, MX and TXT. Any other type, which an ANY query may return,
				// is skipped.
				if(type == 2)
				{
					NSRecord ns = (NSRecord)rec;
					// getView casts every authority entry to NSRecord, so only that class may be added
					// here.
					authority.add(ns);
					
					/* Resolve the name server's address for the additional section */
					Lookup nsLookup = new Lookup(ns.getTarget(), 1);
					// Uses the same resolver, so the name server's address comes from the chosen
					// server and not from the system default.
					nsLookup.setResolver(resolver);
					nsLookup.setCache(null);
					Record[] recs = nsLookup.run();
					if(recs != null)
					{
						for(int x = 0; x < recs.length; x++)
						{
							// getView also casts additional entries to ARecord, so every record
							// from this query is cast here too.
							ARecord a = (ARecord)recs[x];
							additional.add(a);
						}
					}
				}
				else if(type == 1 || type == 28 || type == 5 || type == 6 || type == 15 || type == 16)
					answer.add(rec);
			}
			
			// Views may be changed only on the UI thread, so the display step is posted there
			// after all three lists are filled.
			runOnUiThread(() -> saveLookup(serverString));
		}
		else
		{
			// getErrorString describes why the lookup returned nothing, such as a host that does
			// not exist.
			String resultString = lookup.getErrorString();

			showMessageAndFinish("No data found: " + resultString);
		}

		// Reached after a result or a no-data message, but not after the two early returns above.
		AuditLog.logAction("DNS Lookup", hostname, "Tools");
	}

	/* Show the results and save the host in the lookup history */
	private void saveLookup(String serverString) 
	{
		((TextView) findViewById(R.id.textServer)).setText(serverString);
		// getCount returns the stored count, so it must be recomputed from the filled lists before
		// the list is told to redraw.
		adapter.updateCount();
		adapter.notifyDataSetChanged();
		
		hideStatus();
		
		/* Move the host to the end of the saved name list */
		LinkedHashSet<String> nameSet = new LinkedHashSet<String>();
		// The set returned by getStringSet must not be modified, so its entries are copied into
		// nameSet; the empty default covers the first lookup.
		Set<String> settingsNames = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE).getStringSet("DNS Log", new LinkedHashSet<String>());
		SharedPreferences.Editor editor = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE).edit();
		
		if(settingsNames.size() > 0)
		{
			nameSet.addAll(settingsNames);
			// LinkedHashSet.add leaves an existing entry in its old position, so the host is
			// removed first. For example, saved a, b, c with host b gives a, c, b.
			nameSet.remove(hostname);
		}

		nameSet.add(hostname);
		
		editor.putStringSet("DNS Log", nameSet);
		// apply saves the preferences without blocking the UI thread.
		editor.apply();
		
		// Tells the starting activity that the lookup succeeded; this is not set on the no-data
		// path.
		setResult(RESULT_OK);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dns_results);
		setupActionBar();
		
		Intent intent = getIntent();
		hostname = intent.getStringExtra("Hostname");
		type = intent.getIntExtra("Type", -1);
		server = intent.getStringExtra("Server");

		((TextView) findViewById(R.id.textHeader)).setText(hostname);
		
		// The lists must exist before the adapter is attached and before performLookup starts
		// adding to them.
		answer = new ArrayList<Record>();
		authority = new ArrayList<Record>();
		additional = new ArrayList<Record>();
		list = findViewById(R.id.dnsList);
		adapter = new DNSListAdapter(this);
		list.setAdapter(adapter);
		
		showStatus("Retrieving data", true);
		
		// The lookup is handed to ITmanUtils.runInBackground instead of running inside onCreate;
		// its view changes come back through runOnUiThread.
		ITmanUtils.runInBackground(this::performLookup);
	}

	/**
	 * Presents the outer activity's three record lists as one list, with a title row heading each
	 * non-empty section.
	 */
	public class DNSListAdapter extends BaseAdapter
	{
		private final Context context;
		/**
		 * Number of rows, title rows included. It stays 0 until updateCount runs, so no rows are
		 * drawn while the lookup is still filling the lists.
		 */
		private int count;

		public DNSListAdapter(Context context)
		{
			this.context = context;
			this.count = 0;
		}

		@Override
		public int getCount()
		{
			return count;
		}

		@Override
		public Object getItem(int position)
		{
			// Rows are built straight from the three lists in getView, so no item object or id is
			// supplied.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		public void updateCount()
		{
			// Each non-empty section adds one title row plus one row per record; with 2, 1 and 3
			// records that is 3 + 2 + 4 = 9 rows.
			count = 0;

			if(answer.size() > 0)
				count += 1 + answer.size();

			if(authority.size() > 0)
				count += 1 + authority.size();

			if(additional.size() > 0)
				count += 1 + additional.size();
		}

		@Override
		public View getView(int position, View rowView, ViewGroup listParent)
		{
			/* Setup list entry */
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Offsets count the title rows that come before each section. With 2, 1 and 3 records:
			// row 0 is the answer title, 1-2 answers, 3 the authority title, 4 NS, 5 the
			// additional title, 6-8 A records.
			// Without answers row 0 is the authority title, and the answer section has no rows.
			int answerOffset = 1;
			// Counts the answer title plus the authority title when answers exist; otherwise only
			// the authority title comes before the NS rows.
			int authorityOffset = answer.size() > 0 ? 2 : 1;
			int additionalOffset = authorityOffset + 1;

			Record rec;
			
			// Row 0 is the title of the first non-empty section: the answer section if it has
			// records, else the authority section.
			if(position == 0)
			{
				rowView = inflater.inflate(R.layout.row_section_title, listParent, false);
				// setPadding takes pixels, so each row gets a 15 pixel right inset.
				rowView.setPadding(0, 0, 15, 0);
				if(answer.size() > 0)
				{
					TextView label = rowView.findViewById(R.id.textTitle);
					label.setText("Answer Section (" + answer.size() + ")");
				}
				else if(authority.size() > 0)
				{
					TextView label = rowView.findViewById(R.id.textTitle);
					label.setText("Authority Section (" + authority.size() + ")");
				}
				return rowView;
			}
			else if(answer.size() > 0 && position == answerOffset + answer.size())
			{
				// The authority title follows the last answer, at 1 + the answer count, e.g. row 3
				// with 2 answers. It is placed here only when answers exist, because otherwise row
				// 0 holds it.
				rowView = inflater.inflate(R.layout.row_section_title, listParent, false);
				rowView.setPadding(0, 0, 15, 0);
				TextView label = rowView.findViewById(R.id.textTitle);
				label.setText("Authority Section (" + authority.size() + ")");
				return rowView;
			}
			else if(position == answer.size() + authority.size() + authorityOffset)
			{
				// The additional title follows every answer and NS row and their titles: row 2 + 1
				// + 2 = 5 in the 2, 1, 3 case, or 0 + 1 + 1 = 2 with one NS and no answers.
				rowView = inflater.inflate(R.layout.row_section_title, listParent, false);
				rowView.setPadding(0, 0, 15, 0);
				TextView label = rowView.findViewById(R.id.textTitle);
				label.setText("Additional Section (" + additional.size() + ")");
				return rowView;
			}
			else
			{
				// Every other position is a record row, and the checks below pick which list it
				// indexes.
				rowView = inflater.inflate(R.layout.row_dns_record, listParent, false);
				rowView.setPadding(0, 0, 15, 0);
			}
			
			if(position < answerOffset + answer.size())
			{
				// Subtracting one skips the answer title, so row 1 is answer index 0.
				rec = answer.get(position - 1);
				if(rec.getType() == 1)
				{
					((ImageView) rowView.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_blue);

					((TextView) rowView.findViewById(R.id.textType)).setText("A");
					((TextView) rowView.findViewById(R.id.textName)).setText(rec.getName().toString(false));
					((TextView) rowView.findViewById(R.id.textData)).setText(((ARecord) rec).getAddress().getHostAddress());
					((TextView) rowView.findViewById(R.id.textTTL)).setText("TTL: " + rec.getTTL());
				}
				else if(rec.getType() == 28)
				{
					((ImageView) rowView.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_green);

					((TextView) rowView.findViewById(R.id.textType)).setText("AAAA");
					((TextView) rowView.findViewById(R.id.textName)).setText(rec.getName().toString(false));
					
					TextView dataText = rowView.findViewById(R.id.textData);
					InetAddress address = ((AAAARecord) rec).getAddress();
					dataText.setText(address.getHostAddress());
					((TextView) rowView.findViewById(R.id.textTTL)).setText("TTL: " + rec.getTTL());
				}
				else if(rec.getType() == 5)
				{
					((ImageView) rowView.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_purple);

					((TextView) rowView.findViewById(R.id.textType)).setText("CNAME");
					((TextView) rowView.findViewById(R.id.textName)).setText(rec.getName().toString(false));
					((TextView) rowView.findViewById(R.id.textData)).setText(((CNAMERecord) rec).getTarget().toString(false));
					((TextView) rowView.findViewById(R.id.textTTL)).setText("TTL: " + rec.getTTL());
				}
				else if(rec.getType() == 6)
				{
					((ImageView) rowView.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_mauve);

					((TextView) rowView.findViewById(R.id.textType)).setText("SOA");
					((TextView) rowView.findViewById(R.id.textName)).setText(rec.getName().toString(false));
					// Only the SOA record's host name is shown, not its other fields.
					SOARecord soa = (SOARecord) rec;
					((TextView) rowView.findViewById(R.id.textData)).setText(soa.getHost().toString(false));
					((TextView) rowView.findViewById(R.id.textTTL)).setText("TTL: " + rec.getTTL());
				}
				else if(rec.getType() == 15)
				{
					((ImageView) rowView.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_orange);

					((TextView) rowView.findViewById(R.id.textType)).setText("MX");
					((TextView) rowView.findViewById(R.id.textName)).setText(rec.getName().toString(false));
					// Only the mail host is shown, not the MX preference value.
					MXRecord mx = (MXRecord) rec;
					((TextView) rowView.findViewById(R.id.textData)).setText(mx.getTarget().toString(false));
					((TextView) rowView.findViewById(R.id.textTTL)).setText("TTL: " + rec.getTTL());
				}
				else if(rec.getType() == 16)
				{
					StringBuilder builder = new StringBuilder();
					// Every string from getStrings() is joined with no separator.
					for(int i = 0; i < ((TXTRecord) rec).getStrings().size(); i++)
					{
						TXTRecord txt = (TXTRecord) rec;
						builder.append(txt.getStrings().get(i));
					}
					
					((ImageView) rowView.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_blue);

					((TextView) rowView.findViewById(R.id.textType)).setText("TXT");
					((TextView) rowView.findViewById(R.id.textName)).setText(rec.getName().toString(false));
					((TextView) rowView.findViewById(R.id.textData)).setText(builder.toString());
					((TextView) rowView.findViewById(R.id.textTTL)).setText("TTL: " + rec.getTTL());
				}
			}
			else if (position < answerOffset + answer.size() + authority.size() + authorityOffset)
			{
				// Subtracting the answers and both titles before this row gives the index; in the
				// 2, 1, 3 case, row 4 is 4 - 2 - 2 = 0.
				NSRecord ns = (NSRecord) authority.get(position - answer.size() - authorityOffset);
				((ImageView) rowView.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_triplemauve);

				((TextView) rowView.findViewById(R.id.textType)).setText("NS");
				((TextView) rowView.findViewById(R.id.textName)).setText(ns.getName().toString(false));
				((TextView) rowView.findViewById(R.id.textData)).setText(ns.getTarget().toString(false));
				((TextView) rowView.findViewById(R.id.textTTL)).setText("TTL: " + ns.getTTL());
			}
			else if (position < answer.size() + authority.size() + additional.size() + additionalOffset)
			{
				// Subtracting both earlier sections and all three titles gives the index; row 8 is
				// 8 - 2 - 1 - 3 = 2, the last A record.
				ARecord a = (ARecord) additional.get(position - answer.size() - authority.size() - additionalOffset);
				((ImageView) rowView.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_blue);

				((TextView) rowView.findViewById(R.id.textType)).setText("A");
				((TextView) rowView.findViewById(R.id.textName)).setText(a.getName().toString(false));
				((TextView) rowView.findViewById(R.id.textData)).setText(a.getAddress().getHostAddress());
				((TextView) rowView.findViewById(R.id.textTTL)).setText("TTL: " + a.getTTL());
			}
			
			return rowView;
		}
	}
}
