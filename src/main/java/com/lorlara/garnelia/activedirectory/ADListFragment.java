/*
 * Lists directory entries for the entry, server and optional search query carried in the host
 * activity's intent, fetching them in the background with LoadEntriesTask. Paging state lives in
 * fields, and reload() restarts at page 1 on every onStart, so returning from a child screen
 * refreshes the list. A tap either fetches more entries or opens a screen chosen from the entry's
 * objectclass values.
 */
package com.lorlara.garnelia.activedirectory;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.ServerInfo;
import com.lorlara.garnelia.utils.AppUtils;

public class ADListFragment extends ListFragment {

	/**
	 * Read from the intent, 0 when absent, and forwarded to the user, container and unknown-object
	 * screens.
	 */
	public long lockoutDuration = 0;

	//Parameters
	public b.c.b.c.z entry;
	ServerInfo serverInfo;
	
	ADListAdapter adapter;	
	
	/**
	 * Stays null unless the host intent is ACTION_SEARCH.
	 */
	String query = null;
	int page = 1;
	int offset = 0;
	b.c.a.k pagingCookie = null;
	boolean locked = false;
	
	public void fetchList() {
		String login = serverInfo.getString("login", (String) null);
		String password = serverInfo.getString("password", (String) null);
		// Without both a stored login and a stored password nothing is fetched; ADListActivity
		// asks for credentials instead.
		if (login != null && password != null) {
			AppUtils.runInBackground(new LoadEntriesTask(this));
		}
	}
	
	public void setServerInfo(ServerInfo serverInfo2) {
		// Replacing the server restarts paging from the first page.
		serverInfo = serverInfo2;
		reload();
	}
	
	public void reload() {
		page = 1;
		offset = 0;
		fetchList();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Intent intent = getActivity().getIntent();
		
		//Load the entry contents
		entry = (b.c.b.c.z) intent.getSerializableExtra("entry");
		serverInfo = (ServerInfo) intent.getSerializableExtra("serverInfo");
		lockoutDuration = intent.getLongExtra("lockoutDuration", 0);
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra("query");
		}
		locked = intent.getBooleanExtra("locked", false);

		adapter = new ADListAdapter(getActivity(), null);
		setListAdapter(adapter);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		// A position at or past the loaded item count is the load-more row. With 50 items loaded,
		// position 50 shows progress and fetches more without resetting paging.
		super.onListItemClick(l, v, position, id);
		
		//Item is the load more item
		if (position >= adapter.items.size()) {
			((BaseActivity) getActivity()).showProgress("Loading...", true);
			fetchList();
			return;
		}
		
		//Get current entry
		Intent intent = null;
		b.c.b.c.z u = (b.c.b.c.sa) adapter.items.get(position);
		b.c.b.c.k objectClassAttribute = u.a("objectclass");
		// Entries without objectclass are ignored on tap.
		if (objectClassAttribute == null)
			return;
		String[] objectClass = objectClassAttribute.g();
		// The last objectclass value picks user, group or computer; for example, [top, person,
		// organizationalPerson, user] ends in "user". The container test instead matches any
		// position, and anything else opens the unknown-object screen.
		String ldapName = objectClass[objectClass.length - 1];
		if (ldapName.equals("user") || ldapName.equals("inetOrgPerson")) {
			//User object
			intent = new Intent(getActivity(), ADEditUserActivity.class);
			intent.putExtra("entry", u);
			intent.putExtra("serverInfo", serverInfo);
			intent.putExtra("lockoutDuration", lockoutDuration);
		} else if (ldapName.equals("group")) {
			//Group object
			intent = new Intent(getActivity(), ADEditGroupActivity.class);
			intent.putExtra("entry", u);
			intent.putExtra("serverInfo", serverInfo);
		} else if (ldapName.equals("computer")) {
			//Computer object
			intent = new Intent(getActivity(), ADEditComputerActivity.class);
			intent.putExtra("entry", u);
			intent.putExtra("serverInfo", serverInfo);
		} else if (AppUtils.contains(objectClass, "container") ||
				AppUtils.contains(objectClass, "builtinDomain") ||
				AppUtils.contains(objectClass, "msDS-QuotaContainer") ||
				AppUtils.contains(objectClass, "lostAndFound") ||
				AppUtils.contains(objectClass, "organizationalUnit")) {
			//Container object
			intent = new Intent(getActivity(), ADListActivity.class);
			// Containers open a new ADListActivity with an entry, so that screen is not in create
			// mode.
			intent.putExtra("entry", u);
			intent.putExtra("serverInfo", serverInfo);
			intent.putExtra("lockoutDuration", lockoutDuration);
		} else {
			//Unknown object
			intent = new Intent(getActivity(), ADEditUnknownObjectActivity.class);
			intent.putExtra("entry", u);
			intent.putExtra("serverInfo", serverInfo);
			intent.putExtra("lockoutDuration", lockoutDuration);
		}
		
		startActivity(intent);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on each start, so edits made in child screens show up when returning.
		reload();
	}
}
