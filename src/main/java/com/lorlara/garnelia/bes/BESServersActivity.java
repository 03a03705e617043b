/*
 * Lists the servers of the BES server passed in the intent, one row per server showing its host
 * name. onCreate wires ServersAdapter to the list and ServerClickListener to taps, shows a
 * progress indicator, then runs ServersLoader through AppUtils.runInBackground. The adapter reads
 * the servers array, which yields no rows while it is null. A child activity that finishes with
 * result code 99 makes the list load again.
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

public class BESServersActivity extends BaseActivity {
	BesServer bes;
	Element[] servers;
	ServersAdapter adapter;
	class ServersAdapter extends BaseAdapter {
		private Context context;
		public ServersAdapter(Context context){
			this.context = context;	
		}
		@Override
		public int getCount() {
			// A null array counts as zero rows, so the list stays empty until the servers have
			// been loaded.
			return servers==null ? 0 : servers.length;
		}

		@Override
		public Object getItem(int position) {
			return servers[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup vg) {
			if(v == null){
				LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new row_one_line view is inflated only when the list offers no view to
				// recycle.
				v = inflater.inflate(R.layout.row_one_line, null);
			}
			
			Element server = servers[position];
			
			
			TextView text1 = (TextView)v.findViewById(R.id.textView);
			text1.setText(BesServer.getChildText(server, "hostName"));
			
			return v;
			
		}
	}
	public void loadServers(){
		AppUtils.runInBackground(new ServersLoader(this));
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 99 triggers a reload; any other result, including a cancel, leaves the
		// current list as it is.
		if(resultCode == 99){
			loadServers();	
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bes_servers);
		setupActionBar();
		Intent intent = getIntent();
	    bes = (BesServer) intent.getSerializableExtra("bes");
	    // The base context is passed in, and the adapter uses it only to get the layout inflater
	    // for its rows.
	    adapter = new ServersAdapter(getBaseContext());
		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ServerClickListener(this));
		// The progress indicator is shown before the load is started.
		showProgress("Loading...",true);
		 loadServers();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bes_servers, menu);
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
