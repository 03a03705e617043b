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

import c3.b1_2;
import c3.g0_2;
import c3.i0_2;
import c3.j0_2;
import c3.q_2;
import c3.t_2;
import c3.x0_2;
import c3.x_2;
import c3.y0_2;
import c3.z0_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;

public class ADEditGroupMembersFragment extends Fragment
{
	public View view;
	public ADEditGroupActivity activity;
	public ListView listView;
	public Button buttonRemove;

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
				// Remove is enabled only while a row is checked.
				buttonRemove.setEnabled(listView.getCheckedItemCount() != 0);
			}
		});

		members = activity.entry.h("members");
		// loadMembers overwrites members from the "member" attribute on a background thread. Until
		// it finishes, members holds the value read above.
		loadMembers();

		return view;
	}

	public void refreshMembers()
	{
		// Sorts members in place so list positions equal indices into members. removeMember
		// depends on this.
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

		// The adapter is swapped on the UI thread because this method is also called from
		// background threads. The new list starts unchecked, so Remove is disabled to match.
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
		// Not cancelable, so only OK or CANCEL closes the dialog.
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
							x_2 ldapConnection = ADUtils.getConnection(activity.serverInfo);
							String defaultNamingContext = ldapConnection.p().b("defaultNamingContext").a();
							x0_2 searchRequest = new x0_2(defaultNamingContext, b1_2.i, t_2.b("(&(|(objectClass=user)(objectClass=group))(cn=*" + text.getText() + "*))"));
							searchRequest.g(new d3.b_2(new d3.d_2()));
							searchRequest.g(new d3.e_2(1, 100, 0, null));
							y0_2 result;
							try
							{
								result = ldapConnection.z(searchRequest);
							}
							catch (g0_2 ex)
							{
								// On code 10 the partial result carried by the exception is used.
								// Any other failure goes to the outer catch.
								if (ex.c.b == 10)
									result = ex.l;
								else
									throw ex;
							}

							activity.hideStatus();

							List<z0_2> searchEntries = result.c();
							List<z0_2> entries = new ArrayList<z0_2>();
							int groupType = activity.entry.e("groupType");
							// Ranks this group's scope: Global (0x2) is 2, Universal (0x8) is 1,
							// anything else 0. Global outranks Universal when both bits are set.
							int groupScope = ((groupType & 0x00000008) == 0x00000008) ? 1 : 0;
							groupScope = ((groupType & 0x00000002) == 0x00000002) ? 2 : groupScope;


							for (int i = 0; i < searchEntries.size(); i++)
							{
								z0_2 searchEntry = searchEntries.get(i);
								// Skips entries already counted as members and the group being
								// edited.
								if (!ITmanUtils.contains(members, searchEntry) && !activity.entry.h.equals(searchEntry.h))
								{
									boolean add = true;
									if (searchEntry.l("groupType"))
									{
										int entryGroupType = searchEntry.e("groupType");
										int entryGroupScope = ((entryGroupType & 8) == 8) ? 1 : 0;
										entryGroupScope = ((entryGroupType & 2) == 2) ? 2 : entryGroupScope;
										// A group is offered only if its rank is at least this
										// group's rank. Entries without groupType are always
										// offered. For example, a Universal group (rank 1) accepts
										// Universal and Global groups but not Domain Local ones.
										add = (entryGroupScope >= groupScope);
									}

									if (add)
										entries.add(searchEntry);
								}
							}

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

		AlertDialog dialog2 = dialog.show();
		Button button = dialog2.getButton(AlertDialog.BUTTON_POSITIVE);
		Object staticState = u.a_2.a;
		button.setTextColor(u.a_2.d_2.a(activity, R.color.garnelia_green));
	}

	/**
	 * Called from the search thread, so the dialog is shown on the UI thread. The click listener
	 * is attached there too.
	 */
	public void showSelectList(final List<z0_2> entries)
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
				final AlertDialog dialog2 = dialog.show();
				list.setOnItemClickListener(new ListView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapterView, View row, int pos, long id)
					{
						// pos indexes entries, the same list given to the adapter.
						doAddMember(entries.get(pos));
						dialog2.dismiss();
					}
				});
			}
		});
	}

	public void doAddMember(q_2 entry)
	{
		// refreshMembers re-sorts, so the new value moves into name order.
		members = (String[])ITmanUtils.append(members, entry.h);
		refreshMembers();
		((ADEditObjectActivity)activity).dirty = true;
	}

	public void removeMember(View ignored)
	{
		// Relies on list order matching members order, which refreshMembers keeps.
		int pos = listView.getCheckedItemPosition();
		members = (String[])ITmanUtils.remove(members, pos);
		((ADEditObjectActivity)activity).dirty = true;
		refreshMembers();
	}

	/**
	 * Returns an empty list while members is null. Otherwise compares members with the stored
	 * "member" values. For example, original {A,B} and current {B,C} give C with j0_2.e and A with
	 * j0_2.h.
	 */
	public List<i0_2> getModifications()
	{
		List<i0_2> modifications = new ArrayList<i0_2>();
		if (members != null)
		{
			// Calculate modifications to members
			String originalMembers[] = activity.entry.h("member");
			if (originalMembers == null)
				originalMembers = new String[0];

			for (int i=0; i<members.length; i++)
			{
				if (!ITmanUtils.contains(originalMembers, members[i]))
					modifications.add(new i0_2(j0_2.e, "member", members[i]));
			}
			for (int i=0; i<originalMembers.length; i++)
			{
				boolean found = false;
				for (int j=0; j<members.length; j++)
				{
					// Matching is exact and case-sensitive, unlike the sort order.
					if (members[j].equals(originalMembers[i]))
						found = true;
				}
				if (!found)
					modifications.add(new i0_2(j0_2.h, "member", originalMembers[i]));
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
					members = activity.entry.h("member");
					// A missing attribute becomes an empty array, so later code never sees null
					// here.
					if (members == null)
						members = new String[0];

					refreshMembers();
				}
				catch (Exception ex)
				{
					// Failures are only printed, and the list is left unchanged.
					ex.printStackTrace();
				}
			}
		});
	}
}
