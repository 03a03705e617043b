/*
 * Lists the user elements passed in the intent so that one can be picked to continue user
 * creation. onCreate reads the server and the users array from the extras and binds the list
 * through UserListAdapter, which shows each user's display name and email on a two-line row. Taps
 * go to UserSelectListener.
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

import org.jdom2.Element;

public class BESUserCreateSelectActivity extends BaseActivity {
	BesServer bes;
	/**
	 * Elements stored as Object; getView casts each one back to Element.
	 */
	Object[] users;

	class UserListAdapter extends BaseAdapter {
		private Context context;
		
		public UserListAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// A null users array shows an empty list instead of failing.
			return users == null ? 0 : users.length;
		}

		@Override
		public Object getItem(int position) {
			return users[position];
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and a row is inflated only when none is offered.
			if ( convertView == null ) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_two_lines, null);
			}
			Element user = (Element)users[position];
			
			((TextView)convertView.findViewById(R.id.textView)).setText(BesServer.getText(user, "displayName"));
			((TextView)convertView.findViewById(R.id.textView2)).setText(BesServer.getText(user, "emailAddress"));
			
			return convertView;
		}
	}
	
	@Override
	protected void onActivityResult(int resultCode, int resultType, Intent data) {
	    super.onActivityResult(resultCode, resultType, data);
		
	    // The first parameter holds the request code. When it is 99 this screen also returns 99
	    // and finishes, so completion passes back to its own caller.
	    if ( resultCode == 99 ) {
	    	setResult(99);
	    	finish();
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bes_user_create_select);
		setupToolbar();

		Intent myIntent = getIntent();
		bes = (BesServer)myIntent.getSerializableExtra("bes");
		users = (Object[])myIntent.getSerializableExtra("users");
		
		((ListView)findViewById(R.id.listView)).setAdapter(new UserListAdapter(this));
		((ListView)findViewById(R.id.listView)).setOnItemClickListener(new UserSelectListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bes_user_create_select, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}	
}
