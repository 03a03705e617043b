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

import u4.e1_2;
import u4.f3_2;
import u4.j_2;
import u4.k_2;
import u4.l2_2;
import u4.o1_2;
import u4.o3_2;
import u4.o_2;
import u4.q3_2;
import u4.t2_2;
import u4.t3_2;
import u4.x0_2;

/**
 * Runs one DNS query in the background and lists its records as answer, authority and additional
 * sections. The Hostname, Type and Server extras come from the starting intent.
 */
public class DNSResultsActivity extends BaseActivity 
{
	
	DNSListAdapter adapter;
	/**
	 * The adapter's count stays 0 until updateCount runs on the UI thread, so these lists are not
	 * read while the background lookup fills them.
	 */
	ArrayList<l2_2> answer;
	ArrayList<l2_2> authority;
	ArrayList<l2_2> additional;

	/**
	 * Holds the view id from the Type extra until performLookup overwrites it with each record's
	 * code.
	 */
	int type;
	String hostname;
	String server;
	
	ListView list;
	
	/* Run the query and sort the records into the answer, authority and additional sections */
	private void performLookup()
	{
		x0_2 lookup = null;
		
		try
		{
			// Each view id maps to the code that the loop below and getView test for, e.g. checkMX
			// to 15.
			switch(type)
			{
			case R.id.checkA:
				lookup = new x0_2(hostname, 1);
				break;
			case R.id.checkAny:
				lookup = new x0_2(hostname, 255);
				break;
			case R.id.checkAAAA:
				lookup = new x0_2(hostname, 28);
				break;
			case R.id.checkCNAME:
				lookup = new x0_2(hostname, 5);
				break;
			case R.id.checkMX:
				lookup = new x0_2(hostname, 15);
				break;
			case R.id.checkSOA:
				lookup = new x0_2(hostname, 6);
				break;
			case R.id.checkTXT:
				lookup = new x0_2(hostname, 16);
				break;
			case R.id.checkNS:
				lookup = new x0_2(hostname, 2);
				break;
			}
		}
		catch (q3_2 e1)
		{
			showMessageAndFinish("Error connecting to hostname");
			return;
		}

		f3_2 resolver = null;
		
		try
		{
			// An empty Server extra falls back to 8.8.8.8.
			if(server.isEmpty())
				resolver = new f3_2("8.8.8.8");
			else
				resolver = new f3_2(server);

			lookup.a = resolver;
		}
		catch (UnknownHostException e)
		{
			showMessageAndFinish("Error connecting to server");
			return;
		}

		lookup.d = new k_2(0);
		lookup.e = true;
		l2_2[] records = lookup.i();
		
		if(records != null)
		{
			// Built on the background thread and handed to the UI thread along with the results.
			String serverString = "Server: " + resolver.a.getAddress().getHostAddress() + " #" + resolver.a.getPort();
			for(int i = 0; i < records.length; i++)
			{
				l2_2 rec = records[i];
				
				// type is reused here, so after this loop it no longer holds the view id from the
				// intent.
				type = rec.c;
				
				// Code 2 records go to the authority section, and each one starts a second query
				// for ns.j whose records fill the additional section.
				if(type == 2)
				{
					o1_2 ns = (o1_2)rec;
					// getView casts every authority entry to o1_2, so only that class may be added
					// here.
					authority.add(ns);
					
					/* Resolve the name server's address for the additional section */
					x0_2 nsLookup = new x0_2(ns.j, 1);
					// Same settings as the main lookup; keep both in step.
					nsLookup.a = resolver;
					nsLookup.d = new k_2(0);
					nsLookup.e = true;
					l2_2[] recs = nsLookup.i();
					if(recs != null)
					{
						for(int x = 0; x < recs.length; x++)
						{
							// getView also casts additional entries to u4.e_2, so every record
							// from this query is cast here too.
							u4.e_2 a = (u4.e_2)recs[x];
							additional.add(a);
						}
					}
				}
				else if(type == 1 || type == 28 || type == 5 || type == 6 || type == 15 || type == 16)
					answer.add(rec);
			}
			
			// Views may only be touched on the UI thread.
			runOnUiThread(() -> saveLookup(serverString));
		}
		else
		{
			// With no records, a lookup that is not done is an error rather than a "no data"
			// result.
			if(!lookup.l || lookup.p == -1)
			{
				StringBuilder builder = new StringBuilder();
				builder.append("Lookup of ").append(lookup.g).append(" ");
				if (lookup.i != 1)
					builder.append(o_2.b(lookup.i)).append(" ");
				builder.append(t3_2.b(lookup.h)).append(" isn't done");
				throw new IllegalStateException(builder.toString());
			}
			// A non-null lookup.q is shown as is; otherwise lookup.p from 0 to 4 becomes text, and
			// any other value throws.
			String resultString = lookup.q;
			if(resultString == null)
			{
				switch(lookup.p)
				{
				case 0:
					resultString = "successful";
					break;
				case 1:
					resultString = "unrecoverable error";
					break;
				case 2:
					resultString = "try again";
					break;
				case 3:
					resultString = "host not found";
					break;
				case 4:
					resultString = "type not found";
					break;
				default:
					throw new IllegalStateException("unknown result");
				}
			}

			showMessageAndFinish("No data found: " + resultString);
		}

		// Reached after results or a "no data" message, but not after either connection error,
		// because those return early.
		AuditLog.logAction("DNS Lookup", hostname, "Tools");
	}

	/* Show the results and save the host in the lookup history */
	private void saveLookup(String serverString) 
	{
		((TextView) findViewById(R.id.textServer)).setText(serverString);
		// The count must be recomputed before notifying, because getCount returns the cached
		// value.
		adapter.updateCount();
		adapter.notifyDataSetChanged();
		
		hideStatus();
		
		/* Move the host to the end of the saved name list */
		LinkedHashSet<String> nameSet = new LinkedHashSet<String>();
		// The stored set is copied into nameSet rather than edited. The LinkedHashSet keeps the
		// insertion order while the copy is built.
		Set<String> settingsNames = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE).getStringSet("DNS Log", new LinkedHashSet<String>());
		SharedPreferences.Editor editor = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE).edit();
		
		if(settingsNames.size() > 0)
		{
			nameSet.addAll(settingsNames);
			// Removing and then re-adding moves a repeated host to the end, so {a, b, c} looked up
			// with b becomes {a, c, b}.
			nameSet.remove(hostname);
		}

		nameSet.add(hostname);
		
		editor.putStringSet("DNS Log", nameSet);
		editor.apply();
		
		// RESULT_OK is set only when records were found.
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
		
		// The lists must exist before the adapter is created and before the background lookup
		// starts filling them.
		answer = new ArrayList<l2_2>();
		authority = new ArrayList<l2_2>();
		additional = new ArrayList<l2_2>();
		list = findViewById(R.id.dnsList);
		adapter = new DNSListAdapter(this);
		list.setAdapter(adapter);
		
		showStatus("Retrieving data", true);
		
		// performLookup runs off the UI thread and posts saveLookup back when records arrive.
		ITmanUtils.runInBackground(this::performLookup);
	}

	/**
	 * Flattens the three sections into one list: each non-empty section is a title row followed by
	 * its records.
	 */
	public class DNSListAdapter extends BaseAdapter
	{
		private final Context context;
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
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Each non-empty section adds a title row plus its records, so 2 answers, 1 NS and 3
		 * additional records give 3 + 2 + 4 = 9 rows.
		 */
		public void updateCount()
		{
			count = 0;

			if(answer.size() > 0)
				count += 1 + answer.size();

			if(authority.size() > 0)
				count += 1 + authority.size();

			if(additional.size() > 0)
				count += 1 + additional.size();
		}

		@Override
		public View getView(int position, View listHeader, ViewGroup listParent)
		{
			/* Setup list entry */
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Offsets count the title rows that come before each section. With 2, 1 and 3 records:
			// row 0 is the answer title, 1-2 answers, 3 the authority title, 4 NS, 5 the
			// additional title, 6-8 A records.
			int answerOffset = 1;
			int authorityOffset = 2;
			int additionalOffset = 3;

			l2_2 rec;
			
			// Row 0 titles the first non-empty section of answer and authority.
			if(position == 0)
			{
				// The recycled view passed in is never reused; every row is inflated anew.
				listHeader = inflater.inflate(R.layout.row_section_title, listParent, false);
				listHeader.setPadding(0, 0, 15, 0);
				if(answer.size() > 0)
				{
					TextView label = listHeader.findViewById(R.id.textTitle);
					label.setText("Answer Section (" + answer.size() + ")");
				}
				else if(authority.size() > 0)
				{
					TextView label = listHeader.findViewById(R.id.textTitle);
					label.setText("Authority Section (" + authority.size() + ")");
				}
				return listHeader;
			}
			else if(position == answerOffset + answer.size())
			{
				listHeader = inflater.inflate(R.layout.row_section_title, listParent, false);
				listHeader.setPadding(0, 0, 15, 0);
				TextView label = listHeader.findViewById(R.id.textTitle);
				label.setText("Authority Section (" + authority.size() + ")");
				return listHeader;
			}
			else if(position == answer.size() + authority.size() + authorityOffset)
			{
				listHeader = inflater.inflate(R.layout.row_section_title, listParent, false);
				listHeader.setPadding(0, 0, 15, 0);
				TextView label = listHeader.findViewById(R.id.textTitle);
				label.setText("Additional Section (" + additional.size() + ")");
				return listHeader;
			}
			else
			{
				listHeader = inflater.inflate(R.layout.row_dns_record, listParent, false);
				listHeader.setPadding(0, 0, 15, 0);
			}
			
			if(position < answerOffset + answer.size())
			{
				// Minus 1 skips the answer title row.
				rec = answer.get(position - 1);
				if(rec.c == 1)
				{
					((ImageView) listHeader.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_blue);

					((TextView) listHeader.findViewById(R.id.textType)).setText("A");
					((TextView) listHeader.findViewById(R.id.textName)).setText(rec.b.p(false));
					((TextView) listHeader.findViewById(R.id.textData)).setText(((u4.e_2) rec).r().getHostAddress());
					((TextView) listHeader.findViewById(R.id.textTTL)).setText("TTL: " + rec.h);
				}
				else if(rec.c == 28)
				{
					((ImageView) listHeader.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_green);

					((TextView) listHeader.findViewById(R.id.textType)).setText("AAAA");
					((TextView) listHeader.findViewById(R.id.textName)).setText(rec.b.p(false));
					
					TextView dataText = listHeader.findViewById(R.id.textData);
					u4.b_2 aaaa = (u4.b_2) rec;
					InetAddress address = null;
					try
					{
						if (aaaa.b == null)
							address = InetAddress.getByAddress(aaaa.j);
						else
							address = InetAddress.getByAddress(aaaa.b.p(false), aaaa.j);
					}
					catch (UnknownHostException e)
					{
					
					}
					dataText.setText(address.getHostAddress());
					((TextView) listHeader.findViewById(R.id.textTTL)).setText("TTL: " + rec.h);
				}
				else if(rec.c == 5)
				{
					((ImageView) listHeader.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_purple);

					((TextView) listHeader.findViewById(R.id.textType)).setText("CNAME");
					((TextView) listHeader.findViewById(R.id.textName)).setText(rec.b.p(false));
					((TextView) listHeader.findViewById(R.id.textData)).setText(((j_2) rec).j.p(false));
					((TextView) listHeader.findViewById(R.id.textTTL)).setText("TTL: " + rec.h);
				}
				else if(rec.c == 6)
				{
					((ImageView) listHeader.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_mauve);

					((TextView) listHeader.findViewById(R.id.textType)).setText("SOA");
					((TextView) listHeader.findViewById(R.id.textName)).setText(rec.b.p(false));
					t2_2 soa = (t2_2) rec;
					((TextView) listHeader.findViewById(R.id.textData)).setText(soa.j.p(false));
					((TextView) listHeader.findViewById(R.id.textTTL)).setText("TTL: " + rec.h);
				}
				else if(rec.c == 15)
				{
					((ImageView) listHeader.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_orange);

					((TextView) listHeader.findViewById(R.id.textType)).setText("MX");
					((TextView) listHeader.findViewById(R.id.textName)).setText(rec.b.p(false));
					e1_2 mx = (e1_2) rec;
					((TextView) listHeader.findViewById(R.id.textData)).setText(mx.k.p(false));
					((TextView) listHeader.findViewById(R.id.textTTL)).setText("TTL: " + rec.h);
				}
				else if(rec.c == 16)
				{
					StringBuilder builder = new StringBuilder();
					// Every string from q() is joined with no separator.
					for(int i = 0; i < ((o3_2) rec).q().size(); i++)
					{
						o3_2 txt = (o3_2) rec;
						builder.append((String) txt.q().get(i));
					}
					
					((ImageView) listHeader.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_blue);

					((TextView) listHeader.findViewById(R.id.textType)).setText("TXT");
					((TextView) listHeader.findViewById(R.id.textName)).setText(rec.b.p(false));
					((TextView) listHeader.findViewById(R.id.textData)).setText(builder.toString());
					((TextView) listHeader.findViewById(R.id.textTTL)).setText("TTL: " + rec.h);
				}
			}
			else if (position < answerOffset + answer.size() + authority.size() + authorityOffset)
			{
				// Subtracts the answers and two title rows, e.g. position 4 gives index 0.
				o1_2 ns = (o1_2) authority.get(position - answer.size() - authorityOffset);
				((ImageView) listHeader.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_triplemauve);

				((TextView) listHeader.findViewById(R.id.textType)).setText("NS");
				((TextView) listHeader.findViewById(R.id.textName)).setText(ns.b.p(false));
				((TextView) listHeader.findViewById(R.id.textData)).setText(ns.j.p(false));
				((TextView) listHeader.findViewById(R.id.textTTL)).setText("TTL: " + ns.h);
			}
			else if (position < answer.size() + authority.size() + additional.size() + additionalOffset)
			{
				// Subtracts both earlier sections and three title rows, e.g. position 6 gives
				// index 0.
				u4.e_2 a = (u4.e_2) additional.get(position - answer.size() - authority.size() - additionalOffset);
				((ImageView) listHeader.findViewById(R.id.dnsImage)).setImageResource(R.drawable.dns_blue);

				((TextView) listHeader.findViewById(R.id.textType)).setText("A");
				((TextView) listHeader.findViewById(R.id.textName)).setText(a.b.p(false));
				((TextView) listHeader.findViewById(R.id.textData)).setText(a.r().getHostAddress());
				((TextView) listHeader.findViewById(R.id.textTTL)).setText("TTL: " + a.h);
			}
			
			return listHeader;
		}
	}
}
