/*
 * Edits a group's member list as an array of DNs: it is shown sorted as a single-choice list,
 * grown from a directory search dialog, shrunk by removing the checked row, and finally turned
 * into LDAP ADD and DELETE modifications against the entry's stored member values. The activity
 * field must be set before onCreateView. Loading and searching run through
 * ITmanUtils.runInBackground, and view updates are posted with runOnUiThread. Each add or remove
 * marks the activity dirty, so the activity has to be an ADEditObjectActivity.
 */
package net.garnelia.activedirectory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import androidx.core.content.ContextCompat;
import com.unboundid.ldap.sdk.controls.ServerSideSortRequestControl;
import com.unboundid.ldap.sdk.controls.SortKey;
import com.unboundid.ldap.sdk.controls.VirtualListViewRequestControl;

public class ADEditGroupMembersFragment extends Fragment
{
	public View view;
	public ADEditGroupActivity activity;
	public ListView listView;
	public Button buttonRemove;

	/**
	 * Current member DNs, sorted case-insensitively by refreshMembers; list row i shows
	 * members[i], and null means not loaded yet.
	 */
	public String members[];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance)
	{
		view = inflater.inflate(R.layout.fragment_ad_edit_group_members, parent, false);
		listView = (ListView)view.findViewById(R.id.listView);
		buttonRemove = (Button)view.findViewById(R.id.buttonRemove);

		listView.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View row, int pos, long id)
			{
				// Remove stays enabled only while a row is checked.
				buttonRemove.setEnabled(listView.getCheckedItemCount() != 0);
			}
		});

		// May be null until loadMembers replaces it with an empty array in the background.
		members = activity.entry.getAttributeValues("member");
		loadMembers();

		return view;
	}

	public void refreshMembers()
	{
		// Sorting in place keeps list positions equal to array indexes, which removeMember relies
		// on.
		Arrays.sort(members, new Comparator<String>()
		{
			public int compare(String left, String right)
			{
				return left.compareToIgnoreCase(right);
			}
		});

		final String names[] = new String[members.length];
		for (int i=0; i<members.length; i++)
			names[i] = ADUtils.getNameFromDN(members[i]);

		// Setting a new adapter clears the checked row, so the remove button is disabled to match.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				ArrayAdapter listAdapter = new ArrayAdapter(view.getContext(), android.R.layout.simple_list_item_single_choice, names);
				listView.setAdapter(listAdapter);
				buttonRemove.setEnabled(false);
			}
		});
	}

	public void addMember(View ignored)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle("Select Members");

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		final EditText text = new EditText(activity);
		text.setHint("Enter search names");
		text.setSingleLine(true);
		layout.addView(text);
		dialog.setView(layout);
		dialog.setCancelable(false);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				activity.showStatus("Searching...");

				ITmanUtils.runInBackground(new Runnable()
				{
					public void run()
					{
						try
						{
							LDAPConnection ldapConnection = ADUtils.getConnection(activity.serverInfo);
							String defaultNamingContext = ldapConnection.getRootDSE().getAttribute("defaultNamingContext").getValue();
							// Matches users and groups whose cn contains the typed text anywhere;
							// encodeValue escapes filter characters such as * and parentheses so
							// they match literally.
							SearchRequest searchRequest = new SearchRequest(defaultNamingContext, SearchScope.SUB, Filter.create("(&(|(objectClass=user)(objectClass=group))(cn=*" + Filter.encodeValue(text.getText().toString()) + "*))"));
							searchRequest.addControl(new ServerSideSortRequestControl(new SortKey("name")));
							// Results come back sorted by name, and the virtual list view asks for
							// the entry at offset 1 plus 100 after it, so at most 101 candidates.
							searchRequest.addControl(new VirtualListViewRequestControl(1, 0, 100, 0, null));
							SearchResult result;
							try
							{
								result = ldapConnection.search(searchRequest);
							}
							catch (LDAPSearchException ex)
							{
								// Result code 10 is an LDAP referral; the entries already returned
								// with it are kept instead of failing the search.
								if (ex.getResultCode().intValue() == 10)
									result = ex.getSearchResult();
								else
									throw ex;
							}

							activity.hideStatus();

							List<SearchResultEntry> searchEntries = result.getSearchEntries();
							List<SearchResultEntry> entries = new ArrayList<SearchResultEntry>();
							int groupType = activity.entry.getAttributeValueAsInteger("groupType");
							// Scope rank: universal (bit 0x8) is 1, global (bit 0x2) is 2 and
							// overrides it, anything else 0.
							int groupScope = ((groupType & 0x00000008) == 0x00000008) ? 1 : 0;
							groupScope = ((groupType & 0x00000002) == 0x00000002) ? 2 : groupScope;


							for (int i = 0; i < searchEntries.size(); i++)
							{
								SearchResultEntry searchEntry = searchEntries.get(i);
								// Skips current members and the group itself.
								if (!ITmanUtils.contains(members, searchEntry.getDN()) && !activity.entry.getDN().equals(searchEntry.getDN()))
								{
									boolean add = true;
									if (searchEntry.hasAttribute("groupType"))
									{
										int entryGroupType = searchEntry.getAttributeValueAsInteger("groupType");
										int entryGroupScope = ((entryGroupType & 8) == 8) ? 1 : 0;
										entryGroupScope = ((entryGroupType & 2) == 2) ? 2 : entryGroupScope;
										// A candidate group is offered only if its rank is at
										// least this group's; entries without groupType, such as
										// users, always pass. For example, while editing a global
										// group (rank 2) a universal group (rank 1) is dropped.
										add = (entryGroupScope >= groupScope);
									}

									if (add)
										entries.add(searchEntry);
								}
							}

							// showSelectList is called from this background thread and posts its
							// dialog to the UI thread itself.
							if (entries.size() == 0)
								activity.showMessage("No results found");
							else
								showSelectList(entries);
						}
						catch (Exception ex)
						{
							activity.showMessage(ex);
						}
					}
				});
			}
		});
		dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		AlertDialog shownDialog = dialog.show();
		Button button = shownDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setTextColor(ContextCompat.getColor(activity, R.color.garnelia_green));
	}

	public void showSelectList(final List<SearchResultEntry> entries)
	{
		final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle("Select member to add:");

		final ListView list = new ListView(activity);
		list.setAdapter(new ADListAdapter(activity, entries));
		dialog.setView(list);

		dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The click listener is attached after show so it can dismiss this shown dialog
				// once a candidate is picked.
				final AlertDialog shownDialog = dialog.show();
				list.setOnItemClickListener(new ListView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapterView, View row, int pos, long id)
					{
						doAddMember(entries.get(pos));
						shownDialog.dismiss();
					}
				});
			}
		});
	}

	public void doAddMember(Entry entry)
	{
		// The new DN is appended and refreshMembers re-sorts, so its row is not necessarily the
		// last one.
		members = (String[])ITmanUtils.append(members, entry.getDN());
		refreshMembers();
		((ADEditObjectActivity)activity).dirty = true;
	}

	public void removeMember(View ignored)
	{
		// The checked position indexes members directly because the adapter was built from the
		// sorted array in the same order.
		int pos = listView.getCheckedItemPosition();
		members = (String[])ITmanUtils.remove(members, pos);
		((ADEditObjectActivity)activity).dirty = true;
		refreshMembers();
	}

	/**
	 * Returns an empty list while members is null. Otherwise compares members with the stored
	 * "member" values. For example, original {A,B} and current {B,C} give C with ModificationType.ADD and A with
	 * ModificationType.DELETE.
	 */
	public List<Modification> getModifications()
	{
		List<Modification> modifications = new ArrayList<Modification>();
		if (members != null)
		{
			// Calculate modifications to members
			String originalMembers[] = activity.entry.getAttributeValues("member");
			// With no stored member attribute every current DN becomes an ADD.
			if (originalMembers == null)
				originalMembers = new String[0];

			for (int i=0; i<members.length; i++)
			{
				if (!ITmanUtils.contains(originalMembers, members[i]))
					modifications.add(new Modification(ModificationType.ADD, "member", members[i]));
			}
			for (int i=0; i<originalMembers.length; i++)
			{
				boolean found = false;
				for (int j=0; j<members.length; j++)
				{
					// Comparison is case-sensitive, so a stored DN kept only with different letter
					// case yields a DELETE.
					if (members[j].equals(originalMembers[i]))
						found = true;
				}
				if (!found)
					modifications.add(new Modification(ModificationType.DELETE, "member", originalMembers[i]));
			}
		}

		return modifications;
	}

	public void loadMembers()
	{
		ITmanUtils.runInBackground(new Runnable()
		{
			public void run()
			{
				try
				{
					// Re-reads the stored values, so any unsaved adds or removes in members are
					// discarded.
					members = activity.entry.getAttributeValues("member");
					if (members == null)
						members = new String[0];

					refreshMembers();
				}
				catch (Exception ex)
				{
					// Failures are printed to the stack trace and not shown to the user.
					ex.printStackTrace();
				}
			}
		});
	}
}
