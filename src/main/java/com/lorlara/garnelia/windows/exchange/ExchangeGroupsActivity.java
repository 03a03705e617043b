/*
 * Lists Exchange distribution groups and opens one for editing. onCreate binds an adapter over the
 * groups array and starts loadGroups, which fetches every group in pages of 100. The search view
 * instead replaces the list with the groups whose display name contains the typed text. Tapping a
 * group passes its JSON and the WindowsApi to ExchangeGroupActivity. A result of 99 from that
 * screen or from the new-group screen triggers a full reload.
 */
package com.lorlara.garnelia.windows.exchange;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

public class ExchangeGroupsActivity extends BaseActivity {

	WindowsApi windowsApi;
	/**
	 * Current list shown by the adapter; null until the first load or search returns, and replaced
	 * only on the main thread.
	 */
	JsonArray groups;
	GroupsAdapter groupsAdapter;
	/**
	 * Number of the latest search. Each search takes the next value, and a result is applied only
	 * if no newer search has started since.
	 */
	private int searchSeq;
	
	class GroupsAdapter extends BaseAdapter {
        private Context context;

        public GroupsAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return groups == null ? 0 : groups.size();
        }

        public Object getItem(int position) {
            return groups.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_two_lines, null);
            }

            JsonObject group = groups.get(position).getAsJsonObject();
            
            TextView t = (TextView) convertView.findViewById(R.id.textView);
            t.setText(group.get("DisplayName").getAsString());
            t = (TextView) convertView.findViewById(R.id.textView2);
            t.setText(group.get("PrimarySmtpAddress").getAsString());

            return convertView;
        }
    }
	
	public void searchGroups(final String newText) {
		// searchSeq is incremented here and compared inside the main-thread runnable below. For
		// example, typing "a" then "ab" starts searches 1 and 2; if search 1 returns last, 1 != 2
		// and its result is dropped.
		final int seq = ++searchSeq;
		AppUtils.runInBackground(new Runnable() { public void run() {
			
			try {
				
				String matchStr = "*";
				// Empty text matches every group with "*"; otherwise "ab" becomes "*ab*".
				if (newText.length() > 0) matchStr = "*"+newText+"*";
				
				final JsonArray groups = windowsApi.execute("Get-DistributionGroup -Filter {DisplayName -like "
						+WindowsApi.quote(matchStr)+"} ");
				
				AppUtils.runOnMainThread(new Runnable() { public void run() {
					if (seq != searchSeq) return;
					ExchangeGroupsActivity.this.groups = groups;
					groupsAdapter.notifyDataSetChanged();
				} });
				
				return;
				
			} catch (Exception ex) {
				postError(ex);
			}
			
		} });
	}
	
	/**
	 * Results are collected in a fresh array and assigned on the main thread only when complete,
	 * so the adapter never shows a partial list. Any error is passed to postError and the current
	 * list is kept.
	 */
	public void loadGroups() {
		AppUtils.runInBackground(new Runnable() { public void run() {
			
			try {
				
				// Fetch the groups page by page until a short page comes back
				JsonArray tmp;
				int page = 0;
				final int pageSize = 100;
				final JsonArray groups = new JsonArray();
				do {
				
					tmp = windowsApi.execute("Get-DistributionGroup -ResultSize "+pageSize+" -Skip "+(page*pageSize));
					page++;
					
					for (int i=0; i<tmp.size(); i++) {
						groups.add(tmp.get(i));
					}
					
				} while(tmp.size() == pageSize);
				
				
				AppUtils.runOnMainThread(new Runnable() { public void run() {
					hideProgress();
					ExchangeGroupsActivity.this.groups = groups;
					groupsAdapter.notifyDataSetChanged();
				} });
				
				return;
				
			} catch (Exception ex) {
				postError(ex);
			}
			
		} });
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reload fetches the full list rather than repeating the current search, so an active
		// search filter is replaced by all groups.
		if (resultCode == 99) {
			loadGroups();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_groups);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		this.windowsApi = (WindowsApi) getIntent().getSerializableExtra("windowsAPI");
		
		groupsAdapter = new GroupsAdapter(this);
		((ListView) findViewById(R.id.listView)).setAdapter(groupsAdapter);
		
		((ListView) findViewById(R.id.listView)).setOnItemClickListener(new OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	JsonObject group = (JsonObject) groupsAdapter.getItem(position);
		    	Intent i = new Intent(ExchangeGroupsActivity.this, ExchangeGroupActivity.class);
		    	i.putExtra("windowsAPI", ExchangeGroupsActivity.this.windowsApi);
		    	i.putExtra("group", group.toString());
		    	// Request code 99 lets onActivityResult reload when the edit screen reports a
		    	// change with result 99.
		    	startActivityForResult(i, 99);
		    } });
				
		showLoading("Loading...", true);
		loadGroups();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_exchange_groups, menu);
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    // Both typing and submitting run the same search; each keystroke starts a server query,
	    // and searchSeq keeps only the newest result.
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	        
	    	public boolean onQueryTextChange(String newText) {
	    		searchGroups(newText);
	            return true;
	        }

	        public boolean onQueryTextSubmit(String query) {
	        	searchGroups(query);
	            return false;
	        }
	    });
	
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add) {
			Intent i = new Intent(this, ExchangeNewGroupActivity.class);
	    	i.putExtra("windowsAPI", this.windowsApi);
	    	startActivityForResult(i, 99);
	        return true;
	        
		} else return super.onOptionsItemSelected(item);
	}
	
}
