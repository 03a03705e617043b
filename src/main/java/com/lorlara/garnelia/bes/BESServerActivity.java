/*
 * Shows one server's host name, locale name and description, all taken from the server element
 * passed in the launching intent. It then starts two background threads, one that loads the
 * server's service entries and one that loads its HA pools. The nested adapter turns each service
 * entry into a two-line row: the name of the HA pool whose uid matches the entry's pool uid, and
 * the service status value. refreshNames posts ServiceNamesRefresher to the main thread only once
 * both serverServices and haPools are non-null, so the two loads may finish in either order.
 */
package com.lorlara.garnelia.bes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;

import org.jdom2.Element;

public class BESServerActivity extends BaseActivity {
	BesServer bes;
	Element server;
	class ServicesAdapter extends BaseAdapter {
		private Context context;
		public ServicesAdapter(Context context){
			this.context = context;	
		}
		@Override
		public int getCount() {
			// Returns 0 until serviceEntries is assigned, so the list shows no rows before the
			// services have loaded.
			return serviceEntries==null ? 0 : serviceEntries.length;
		}

		@Override
		public Object getItem(int position) {
			return serviceEntries[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup vg) {
			// A recycled row is reused as is, and row_two_lines is inflated only when the list
			// passes no view.
			if(v == null){
				LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.row_two_lines, null);
			}
			
			Element serviceEntry = serviceEntries[position];
			
			String uidToLookFor = BesServer.getChildText(serviceEntry, "besHAPoolUid");
			
			// shown until the HA pools have been loaded
			String pool = haPools == null ? "Loading..." : "";
			// There is no break, so if several pools share the uid, the last one's name is shown.
			// If no pool matches, the row shows an empty pool name.
			for(int i=0;haPools != null && i<haPools.length;i++){
				if(BesServer.getChildText(haPools[i], "uid").equals(uidToLookFor)){
					pool = BesServer.getChildText(haPools[i], "name");
				}
			}
			TextView text1 = (TextView)v.findViewById(R.id.textView);
			text1.setText(pool);
			TextView text2 = (TextView)v.findViewById(R.id.textView2);
			// The status text sits one level down, in the value child of the entry's serviceStatus
			// element.
			Element status = BesServer.getChild(serviceEntry, "serviceStatus");
			String value = BesServer.getChildText(status, "value");
			text2.setText(value);
			return v;
			
		}
	}
	public void loadServices(){
		// Each call starts a fresh thread, so calling it twice runs two loads at once.
		new Thread(new ServicesLoader(this)).start();
	}
	public void loadHaPools(){
		new Thread(new HaPoolsLoader(this)).start();
	}
	Element[] serviceEntries;
	Element[] haPools;
	public void refreshNames(){
		// Both inputs must be present before names can be matched, so whichever load finishes
		// second triggers the refresh.
		if(serverServices == null || haPools == null)return;
		AppUtils.runOnMainThread(new ServiceNamesRefresher(this));
	}
	Element serverServices;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bes_server);
		setupActionBar();
		Intent intent = getIntent();
		// Both extras must be present and hold Serializable objects of these types, or the casts
		// and the lookups below fail.
		bes = (BesServer) intent.getSerializableExtra("bes");
		server = (Element) intent.getSerializableExtra("server");
		setTitle(BesServer.getChildText(server, "hostName"));
		setViewText(R.id.textHostname,  BesServer.getChildText(server, "hostName"));
		Element local = BesServer.getChild(server, "localeNameAndDescription");
		((TextView)findViewById(R.id.textName)).setText( BesServer.getChildText(local, "name"));
		((TextView)findViewById(R.id.textDescription)).setText(BesServer.getChildText(local, "description"));
		showProgress("Loading...");
		
		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(new ServiceClickListener(this));
		// The two loads are started back to back and run concurrently; nothing fixes which one
		// completes first.
		loadHaPools();
	    loadServices();
	    
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bes_server, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if(id == android.R.id.home){
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}
	
}
