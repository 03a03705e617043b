/*
 * Lists directory entries in one of three modes: the children of a container, a subtree search for
 * the user's query, or users whose lockoutTime is recent. Results arrive in pages of 100 through a
 * server-side sort control combined with virtual list view controls. refresh resets the paging
 * state and calls loadMore. loadMore runs the search on a background thread, then swaps the
 * adapter's list on the UI thread. Clicking the load-more row fetches the next page. Clicking an
 * entry opens an editor or a nested list, and the list refreshes when that activity returns
 * RESULT_OK.
 */
package net.garnelia.activedirectory;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;

import com.unboundid.asn1.ASN1OctetString;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.garnelia.BaseActivity;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;
import com.unboundid.ldap.sdk.controls.ServerSideSortRequestControl;
import com.unboundid.ldap.sdk.controls.SortKey;
import com.unboundid.ldap.sdk.controls.VirtualListViewRequestControl;
import com.unboundid.ldap.sdk.controls.VirtualListViewResponseControl;

public class ADListFragment extends ListFragment {
	private static final int PAGE_SIZE = 100;
	Service serverInfo;
	public Entry entry;
	public long lockoutDuration = 0;
	ADListAdapter adapter;
	String searchQuery = null;
	/**
	 * targetOffset is the 1-based position of the next page. contentCount and context come from
	 * the last virtual list view response and are sent back with the next request.
	 */
	int targetOffset = 1, contentCount = 0;
	ASN1OctetString context = null;
	boolean showLocked = false;

	public boolean hasControl(LDAPResult result, String oid) {
		// Returns true as soon as any response control carries the given OID.
		for (Control control : result.getResponseControls()) {
			if (control.getOID().equals(oid))
				return true;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// All inputs come from the hosting activity's intent. When there is no "entry" extra,
		// loadMore falls back to the domain root.
		Intent intent = getActivity().getIntent();
		entry = (Entry)intent.getSerializableExtra("entry");
		serverInfo = (Service) intent.getSerializableExtra("serverInfo");
		lockoutDuration = intent.getLongExtra("lockoutDuration", 0);

	    // The text query is used only for search intents. The "locked" flag takes precedence over
	    // it in loadMore.
	    if (Intent.ACTION_SEARCH.equals(intent.getAction()))
			searchQuery = intent.getStringExtra(SearchManager.QUERY);

	    showLocked = intent.getBooleanExtra("locked", false);
		// Starts with null entries, so the list shows no rows until the first load completes.
		adapter = new ADListAdapter(getActivity(), null);
		setListAdapter(adapter);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// An empty list shows only the not-found row, so a click on it does nothing.
		if (adapter.entries.isEmpty())
			return;
		if (position >= adapter.entries.size()) {
			((BaseActivity)getActivity()).showStatus("Loading...", true);
			loadMore();
			return;
		}
		SearchResultEntry entry = (SearchResultEntry) adapter.entries.get(position);
		Attribute attrObjectClass = entry.getAttribute("objectclass");
		if (attrObjectClass != null) {
			Intent intent;
			String[] values = attrObjectClass.getValues();
			// The editor is chosen from the last objectclass value only. For example, {top,
			// person, organizationalPerson, user} opens the user editor. The container test below
			// checks all values instead.
			String objectClass = values[values.length - 1];
			if (objectClass.equals("user") || objectClass.equals("inetOrgPerson")) {
				intent = new Intent(getActivity(), ADEditUserActivity.class);
				intent.putExtra("entry", entry);
				intent.putExtra("serverInfo", serverInfo);
				intent.putExtra("lockoutDuration", lockoutDuration);
				((BaseActivity)getActivity()).launchActivity(intent, Activity.RESULT_OK, () -> refresh());
			}
			else if (objectClass.equals("group")) {
				intent = new Intent(getActivity(), ADEditGroupActivity.class);
				intent.putExtra("entry", entry);
				intent.putExtra("serverInfo", serverInfo);
				((BaseActivity)getActivity()).launchActivity(intent, Activity.RESULT_OK, () -> refresh());
			}
			else if (objectClass.equals("computer")) {
				intent = new Intent(getActivity(), ADEditComputerActivity.class);
				intent.putExtra("entry", entry);
				intent.putExtra("serverInfo", serverInfo);
				((BaseActivity)getActivity()).launchActivity(intent, Activity.RESULT_OK, () -> refresh());
			}
			else if (ITmanUtils.contains(values, "container") || ITmanUtils.contains(values, "builtinDomain") || ITmanUtils.contains(values, "msDS-QuotaContainer") || ITmanUtils.contains(values, "lostAndFound") || ITmanUtils.contains(values, "organizationalUnit")) {
				intent = new Intent(getActivity(), ADListActivity.class);
				intent.putExtra("entry", entry);
				intent.putExtra("serverInfo", serverInfo);
				intent.putExtra("lockoutDuration", lockoutDuration);
				((BaseActivity)getActivity()).launchActivity(intent, Activity.RESULT_OK, () -> refresh());
			}
			else {
				intent = new Intent(getActivity(), ADEditUnknownObjectActivity.class);
				intent.putExtra("entry", entry);
				intent.putExtra("serverInfo", serverInfo);
				intent.putExtra("lockoutDuration", lockoutDuration);
				((BaseActivity)getActivity()).launchActivity(intent, Activity.RESULT_OK, () -> refresh());
			}
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		// Reloads from the first page every time the fragment starts, including on return from
		// another activity.
		refresh();
	}
	
	public void refresh() {
		((BaseActivity)getActivity()).showProgressBar();
		// Resetting to offset 1 with no context and no count makes the next response replace the
		// list instead of being appended.
		targetOffset = 1;
		contentCount = 0;
		context = null;
		loadMore();
	}

	// Escapes filter syntax in user input; '*' stays usable as a wildcard
	private static String escapeFilterValue(String value) {
		// Example: the query a(b) becomes a\28b\29.
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	public void loadMore() {
		String login = serverInfo.getSessionProperty("login", null);
		String password = serverInfo.getSessionProperty("password", null);
		// Without session credentials the method returns quietly, and any status or progress
		// already shown stays up.
		if (login == null || password == null)
			return;
		// Read here, on the UI thread that resets it, as another load may move targetOffset
		// before this one ends.
		final int offset = targetOffset;
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					LDAPConnection connection = ADUtils.getConnection(serverInfo);
					String baseDN;
					if (entry != null)
						baseDN = entry.getDN();
					else {
						// With no container given, the search starts at the domain's default
						// naming context. The domain's lockoutDuration is also read there and
						// handed to the adapter for its lock icons.
						baseDN = connection.getRootDSE().getAttribute("defaultNamingContext").getValue();
						Entry root = connection.getEntry(baseDN, (String[]) null);
						lockoutDuration = root.getAttributeValueAsLong("lockoutDuration");
						adapter.lockoutDuration = lockoutDuration;
					}
					
					SearchRequest search;
					if (showLocked) {
						// Rounds lockoutDuration toward zero to a multiple of 10000. For example,
						// 123456 becomes 120000.
						long startingMilliseconds = 10000l * (lockoutDuration / 10000l);
						
						Calendar baseDate = Calendar.getInstance();
						baseDate.setTimeZone(TimeZone.getTimeZone("UTC"));
						baseDate.set(1601, Calendar.JANUARY, 1, 0, 0, 0);
						baseDate.set(Calendar.MILLISECOND, 0);
						
						System.out.println(baseDate.getTime());
						long startingOffset = baseDate.getTimeInMillis();
						
						// Milliseconds since 1601-01-01 UTC are multiplied by 10000 to get the
						// unit that the lockoutTime comparison uses. The rounded lockoutDuration
						// is then added to that value.
						long filterDiff = System.currentTimeMillis() - startingOffset;
						filterDiff *= 10000;
						filterDiff += startingMilliseconds;
						// A negative result, or a zero lockoutDuration, turns the filter into
						// lockoutTime>=1, which matches every account that has a nonzero
						// lockoutTime.
						if (filterDiff < 0 || startingMilliseconds == 0)
							filterDiff = 1;
						
						String filter = "(&(objectCategory=Person)(objectClass=User)(lockoutTime>=" + filterDiff + "))";
						ITmanUtils.log(filter);
						search = new SearchRequest(baseDN, SearchScope.SUB, Filter.create(filter));
						// The true argument reverses the sort order, so the highest lockoutTime
						// values come first.
						ServerSideSortRequestControl sortControl = new ServerSideSortRequestControl(new SortKey("lockoutTime", true));
						search.addControl(sortControl);
					}
					else if (searchQuery != null) {
						String query = escapeFilterValue(searchQuery);
						// Matches the query as a substring of cn, sAMAccountName or displayName
						// anywhere in the subtree. For example, jo becomes cn=*jo* and so on.
						String filter = "(&(objectClass=*)(|(cn=*" + query + "*)(sAMAccountName=*" + query + "*)(displayName=*" + query + "*)))";
						search = new SearchRequest(baseDN, SearchScope.SUB, Filter.create(filter));
						ServerSideSortRequestControl sortControl = new ServerSideSortRequestControl(new SortKey("name"));
						search.addControl(sortControl);
					}
					else {
						// The plain listing covers only the direct children of baseDN.
						search = new SearchRequest(baseDN, SearchScope.ONE, Filter.create("(objectClass=*)"));
						ServerSideSortRequestControl sortControl = new ServerSideSortRequestControl(new SortKey("name"));
						search.addControl(sortControl);
					}

					// Asks for the target entry plus PAGE_SIZE - 1 entries after it, which is 100
					// in all. The first page starts at offset 1, the second at 101.
					VirtualListViewRequestControl vlvc = new VirtualListViewRequestControl(offset, 0, PAGE_SIZE - 1, contentCount, context);
					search.addControl(vlvc);

					SearchResult result;
					try {
						result = connection.search(search);
					}
					catch (LDAPSearchException e) {
						// Result code 10 still carries a usable result
						if (e.getResultCode().intValue() == 10)
							result = e.getSearchResult();
						else
							throw e;
					}
					System.out.println("Found: " + result.getEntryCount());
					
					// The first page replaces the list. Later pages append to it. The rows are
					// built in a new list that the UI thread swaps in, as it reads the list while
					// drawing.
					final List<SearchResultEntry> entries = new ArrayList<>();
					// Later pages copy the rows already shown and append the new ones to that
					// copy.
					if (offset != 1)
						entries.addAll(adapter.entries);
					entries.addAll(result.getSearchEntries());

					// Find the paging response control by its OID
					Control responseControl = null;
					for (Control control : result.getResponseControls()) {
						if (control.getOID().equals("2.16.840.1.113730.3.4.10")) {
							responseControl = control;
							break;
						}
					}
					VirtualListViewResponseControl resultCtrl = null;
					if (responseControl != null) {
						// A generic control is decoded into the typed response by rebuilding it
						// from its OID, criticality and value.
						if (responseControl instanceof VirtualListViewResponseControl)
							resultCtrl = (VirtualListViewResponseControl) responseControl;
						else
							resultCtrl = new VirtualListViewResponseControl(responseControl.getOID(), responseControl.isCritical(), responseControl.getValue());
					}
					// When the server sends no virtual list view response, the previous load-more
					// state is kept.
					boolean showLoadMore = adapter.showLoadMore;
					if (resultCtrl != null) {
						// Another page is offered only when this page came back full and the
						// server's count differs from the rows collected so far. Example: with a
						// count of 250, pages at offsets 1 and 101 are full, and the page at 201
						// returns 50 rows, which ends paging.
						if (result.getSearchEntries().size() >= PAGE_SIZE && resultCtrl.getContentCount() != entries.size()) {
							showLoadMore = true;
							targetOffset = offset + PAGE_SIZE;
							context = resultCtrl.getContextID();
							contentCount = resultCtrl.getContentCount();
						}
						else
							showLoadMore = false;
					}
					final boolean loadMore = showLoadMore;
					
					// The adapter changes and notifyDataSetChanged must run on the UI thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The activity may be gone by the time the search finishes, so it is
							// checked before the status is hidden.
							if (getActivity() != null) {
								((BaseActivity)getActivity()).hideStatus();
								((BaseActivity)getActivity()).setRefreshing(false);
							}
							if (adapter != null) {
								adapter.entries = entries;
								adapter.showLoadMore = loadMore;
								adapter.notifyDataSetChanged();
							}
						}
					});
				} catch (Exception e) {
					// Any failure, including a failed connection or a bad filter, shows the error
					// and finishes the activity.
					if (getActivity() != null)
						((BaseActivity)getActivity()).showMessageAndFinish(e);
				}
			}
		};
		ITmanUtils.runInBackground(runnable);
	}
	
	public void setServerInfo(Service serverInfo) {
		// Switching servers reloads the list from the first page.
		this.serverInfo = serverInfo;
		refresh();
	}
}
