/*
 * Edits a group entry on three pages: General, Members and Attribute Editor. onCreate reads the
 * entry and server info from the launching intent, builds the pager and adds one action-bar tab
 * per page, so a tab index and a page index are the same number. The members array is the state
 * they share. onMembersLoaded appends to it and removeMember shrinks it. After each change
 * refreshMemberList re-sorts it and pushes display names to the list, and removeMember relies on
 * that row order. Loading members and saving go through AppUtils.runInBackground, and list updates
 * go through AppUtils.runOnMainThread.
 */
package com.lorlara.garnelia.activedirectory;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorlara.garnelia.R;
import com.lorlara.garnelia.ServerInfo;
import com.lorlara.garnelia.utils.AppUtils;

import java.util.Arrays;
import java.util.List;

public class ADEditGroupActivity extends ObjectEditActivity implements ActionBar.TabListener {
	/**
	 * Created once in onCreate. Its page count and titles also drive the tab loop there.
	 */
	GroupTabAdapter pagerAdapter;
	ViewPager pager;
	/**
	 * Each fragment field holds the instance the adapter's b method made most recently. It stays
	 * null until the pager asks for that page, and save and removeMember read these views.
	 */
	GroupGeneralFragment generalFragment;
	MembersFragment membersFragment;
	AttributeEditorFragment attributeFragment;
	
	/**
	 * Kept in the order set by refreshMemberList's sort, so an index into this array is also a row
	 * position in the Members list.
	 */
	String[] members;
	
	public class GroupTabAdapter extends android.support.v4.app.E {

		public GroupTabAdapter(FragmentManager fm) {
			super(fm);
		}
		
		// General
		// Members
		// Attribute Editor
		@Override
		public Fragment b(int position) {
			// Position 0 gives General and 1 gives Members. Every other position gives the
			// attribute editor. Where a fragment receives the activity, it gets it before it is
			// returned.
			switch (position) {
			case 0:
				generalFragment = new GroupGeneralFragment();
				generalFragment.activity = ADEditGroupActivity.this;
				return generalFragment;
			case 1:
				// Building the Members page also starts a background member load, so each time the
				// pager creates this page a new load runs. membersFragment is already assigned
				// when loadMembers is called.
				membersFragment = new MembersFragment();
				
				// Load members
				loadMembers();
				
				return membersFragment;
			default:
				attributeFragment = new AttributeEditorFragment();
				attributeFragment.activity = ADEditGroupActivity.this;
				return attributeFragment;
			}
		}

		@Override
		public int a() {
			return 3;
		}
		
		/**
		 * Titles follow the page order of b, and any index past 2 gives null.
		 */
		public CharSequence d(int position) {
			switch (position) {
			case 0:
				return "General";
			case 1:
				return "Members";
			case 2:
				return "Attribute Editor";
			default:
				return null;
			}
		}
		
	}
	
	/**
	 * Appends the loaded entry's c() value, then re-sorts and republishes the whole list. This
	 * keeps the list order in step with the array after every addition.
	 */
	public void onMembersLoaded(b.c.b.c.z entry) {
		members = (String[]) AppUtils.appendToArray(members, entry.c());
		
		refreshMemberList();
		
		changed = true;
	}
	
	/**
	 * Only prepares the dialog. The builder, list view and results go to ShowSearchResultsTask,
	 * which AppUtils.runOnMainThread runs, so nothing is shown inside this method.
	 */
	public void showAddMemberDialog(List<b.c.b.c.sa> results) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Select member to add:");
		
		ListView listView = new ListView(this);
		
		listView.setAdapter(new ADListAdapter(this, results));
		
		alert.setView(listView);
		alert.setNegativeButton("CANCEL", new CancelSearchResultsListener(this));
		
		AppUtils.runOnMainThread(new ShowSearchResultsTask(this, alert, listView, results));
	}
	
	public void addMember(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Select Members");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		EditText searchEditText = new EditText(this);
		searchEditText.setHint("Enter search names");
		searchEditText.setSingleLine(true);
		layout.addView(searchEditText);                            
		
	    alert.setView(layout);
	    // Not cancelable, so the dialog closes only through OK or CANCEL and their listeners.
	    alert.setCancelable(false);

	    alert.setPositiveButton("OK", new AddMemberClickListener(this, searchEditText));
	    alert.setNegativeButton("CANCEL", new CancelAddMemberListener(this));

	    // getButton is called after show because an AlertDialog's buttons exist only once the
	    // dialog has been shown.
	    AlertDialog d = alert.show();
	    Button button = d.getButton(AlertDialog.BUTTON_POSITIVE);
	    button.setTextColor(getResources().getColor(R.color.garnelia_green));	
	}

	@Override
	public void save() {
		// Both name fields must be non-empty. If one is empty, the error goes to the group name
		// when that field is empty, and otherwise to the pre-2000 name. For example, a name of
		// "Sales" with an empty pre-2000 name moves viewId to editGroupNamePre2000.
		// generalFragment and its rootView must already exist.
		if (((EditText)generalFragment.rootView.findViewById(R.id.editGroupName)).length() == 0 ||
				((EditText)generalFragment.rootView.findViewById(R.id.editGroupNamePre2000)).getText().length() == 0) {
			int viewId = R.id.editGroupName;
			if (((EditText)generalFragment.rootView.findViewById(R.id.editGroupName)).length() != 0)
				viewId = R.id.editGroupNamePre2000;

			((EditText)generalFragment.rootView.findViewById(viewId)).setError("Required");
			((EditText)generalFragment.rootView.findViewById(viewId)).requestFocus();
		} else {
			// When offline, nothing happens: no progress message and no save task.
			if (AppUtils.isOnline()) {
				showProgress("Saving...");
				AppUtils.runInBackground(new SaveGroupTask(this));
			}
		}
	}
	
	public void confirmDelete() {
		// NO has a null listener, so it only dismisses the dialog. Only DELETE reaches
		// ConfirmDeleteGroupListener.
		AlertDialog d = new AlertDialog.Builder(this)
		.setMessage("Are you sure you want to delete the group " + ldapEntry.b("name") + " ?")
		.setPositiveButton("DELETE", new ConfirmDeleteGroupListener(this))
		.setNegativeButton("NO", null)
		.show();
		
		d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}
	
	public void loadMembers() {
		AppUtils.runInBackground(new LoadGroupMembersTask(this));
	}
	
	public void refreshMemberList() {
		// Sorting in place keeps members and the displayed rows in the same order. Display names
		// go into a separate array, so members keeps its own values.
		Arrays.sort(members, new MemberSortComparator(this));

		String[] memberNames = new String[members.length];

		for (int i = 0; i < members.length; i++) {
			memberNames[i] = LdapHelper.dnToName(members[i]);
		}
	
		AppUtils.runOnMainThread(new RefreshMemberListTask(this, memberNames));
	}
	
	public void postUiUpdate() {
		AppUtils.runOnMainThread(new UiUpdateTask(this));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_ad_edit_object);

		// Assigned, like the content view, before super.onCreate so both are already in place
		// while the superclass's onCreate runs.
		mode = 2;
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		ldapEntry = (b.c.b.c.z) i.getSerializableExtra("entry");
		
		serverInfo = (ServerInfo) i.getSerializableExtra("serverInfo");        
		
		// setup action bar
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
	        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	        
	        actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        // Initialize adapter
        pagerAdapter = new GroupTabAdapter(getSupportFragmentManager());
        
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new GroupPageChangeListener(this, actionBar));
        
        // Tabs are added in page order, so a tab's position equals its page index, and
        // onTabSelected passes it straight to the pager.
        for (int i1 = 0; i1 < pagerAdapter.a(); i1++) {
        	actionBar.addTab(actionBar.newTab()
        			.setText(pagerAdapter.d(i1))
        			.setTabListener(this));
        }
		
		setTitle(ldapEntry.b("name"));
		
		// members starts from the entry's "member" values. Adds and removals change only this
		// array until save runs.
		members = ldapEntry.f("member");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ad_edit_group, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_delete:
				confirmDelete();
				return true;
			case R.id.action_move:
				moveObject();
				return true;
			case R.id.action_save:
				save();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	public void removeMember(View v) {
		ListView list = (ListView) membersFragment.rootView.findViewById(R.id.listView);

		// getCheckedItemPosition returns INVALID_POSITION when no row is checked, and members is
		// then left unchanged.
		int position = list.getCheckedItemPosition();
		if (position == ListView.INVALID_POSITION)
			return;

		// The checked row position indexes members directly. This holds because refreshMemberList
		// sorted the array into the list's row order.
		members = (String[]) AppUtils.removeFromArray(members, position);

		changed = true;
		
		refreshMemberList();
	}
	
}
