/*
 * Shows and edits the groups a user belongs to, as one tab of the user edit screen. memberOf is a
 * working copy of the user's group DNs, taken from activity.entry when the view is inflated;
 * refreshGroups sorts it and rebuilds the list, and the add and remove paths change only this
 * copy. loadPrimaryGroup finds the primary group in the background and then redraws. addGroup
 * searches groups, showSelectList lets the user pick one, and doAddGroup appends it.
 * getModifications compares the copy with activity.entry to produce memberOf ADD and DELETE
 * changes.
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
import android.widget.TextView;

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

import com.unboundid.ldap.sdk.controls.ServerSideSortRequestControl;
import com.unboundid.ldap.sdk.controls.SortKey;
import com.unboundid.ldap.sdk.controls.VirtualListViewRequestControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;

public class ADEditUserMemberOfFragment extends Fragment {

    /**
     * The owning edit screen. It must be assigned before onCreateView runs, because inflation
     * reads activity.entry and later steps use activity for threads, dialogs and serverInfo.
     */
    public ADEditUserActivity activity;

    /**
     * Working copy of the user's group DNs, later compared with activity.entry by
     * getModifications. refreshGroups keeps it sorted, so list row positions equal array indexes.
     */
    public String[] memberOf;

    public View view;

    public TextView textPrimaryGroup;

    public ListView listView;
    public Button buttonRemove;

    /**
     * Null until loadPrimaryGroup's search finds the group. refreshGroups writes its name into the
     * label only once it is set, so the label shows "Loading..." until then.
     */
    public Entry primaryGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_ad_edit_user_memberof, container, false);

        // getAttributeValues returns null when the entry has no memberOf values; the empty array
        // keeps sorting and list building working.
        memberOf = activity.entry.getAttributeValues("memberOf");
        if (memberOf == null) {
            memberOf = new String[] {};
        }

        textPrimaryGroup = view.findViewById(R.id.textPrimaryGroup);
        textPrimaryGroup.setText("Loading...");

        listView = view.findViewById(R.id.listView);

        buttonRemove = view.findViewById(R.id.buttonRemove);

        // Remove stays disabled until a row is checked, because removeGroup acts on the checked
        // position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                buttonRemove.setEnabled(true);
            }
        });

        // The list is built from memberOf straight away. The primary group arrives later from a
        // background search, which calls refreshGroups again.
        refreshGroups();

        loadPrimaryGroup();

        return view;
    }

    public void refreshGroups() {
        // Sorting memberOf in place, not a copy, keeps list positions equal to memberOf indexes,
        // which removeGroup relies on.
        Arrays.sort(memberOf, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });

        // Display names go into a separate array in the same order, so memberOf keeps the full DNs
        // for getModifications.
        String[] allMemberOf = new String[memberOf.length];

        for (int i = 0;i < allMemberOf.length; i++) {
            allMemberOf[i] = ADUtils.getNameFromDN(memberOf[i]);
        }

        // Posted to the UI thread because loadPrimaryGroup calls this from a background thread. A
        // new adapter clears the checked row, so Remove is disabled again.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (primaryGroup != null) {
                    textPrimaryGroup.setText(primaryGroup.getAttributeValue("name"));
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, allMemberOf);
                listView.setAdapter(adapter);
                buttonRemove.setEnabled(false);
            }
        });
    }

    public void loadPrimaryGroup() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The primary group's SID is the user's SID with its last dash-separated part
                // replaced by primaryGroupID. For example, S-1-5-21-10-20-30-1105 with
                // primaryGroupID 513 gives S-1-5-21-10-20-30-513.
                String sid = ADUtils.decodeSID(activity.entry.getAttributeValueBytes("objectSid"));
                System.out.println(sid);

                int i = sid.lastIndexOf("-");
                String primaryGroupSID = sid.substring(0, i) + "-" + activity.entry.getAttributeValue("primaryGroupID");
                try {
                    LDAPConnection ldapConnection = ADUtils.getConnection(activity.serverInfo);

                    SearchResult searchResult = null;
                    try {
                        String defaultNC = ldapConnection.getRootDSE().getAttributeValue("defaultNamingContext");
                        Filter filter;
                        filter = Filter.create("(&(objectClass=group)(objectSID=" + primaryGroupSID + "))");

                        SearchRequest searchRequest = new SearchRequest(defaultNC, SearchScope.SUB, filter);
                        // The virtual list view control needs the server-side sort control on the
                        // same request. It asks for the window at sorted offset 1, with no entries
                        // before it and at most one after.
                        searchRequest.addControl(new ServerSideSortRequestControl(new SortKey("name")));
                        searchRequest.addControl(new VirtualListViewRequestControl(1, 0, 1, 0, null));

                        searchResult = ldapConnection.search(searchRequest);
                        // primaryGroup is set only when exactly one entry comes back; otherwise it
                        // stays null and the label keeps "Loading...".
                        if (searchResult.getEntryCount() == 1) {
                            primaryGroup = searchResult.getSearchEntries().get(0);
                        }
                    }
                    catch (LDAPSearchException e) {
                        // result code 10: take the entry from the partial result
                        if (e.getResultCode().intValue() == 10) {
                            primaryGroup = e.getSearchResult().getSearchEntries().get(0);
                        }
                        else {
                            throw e;
                        }
                    }

                    // Redraws the list and, if found, the primary group label. Any exception,
                    // including a rethrown search error, is only printed, so the label stays at
                    // "Loading...".
                    refreshGroups();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void doAddGroup(Entry entry) {
        if (memberOf == null) {
            memberOf = new String[] {};
        }
        // Appending leaves memberOf unsorted until refreshGroups sorts it again on the next line,
        // which restores the match between rows and indexes.
        memberOf = (String[]) ITmanUtils.append(memberOf, entry.getDN());
        refreshGroups();
        activity.dirty = true;
    }

    /**
     * A two-step flow. This dialog takes a search text, the OK handler searches in the background,
     * and showSelectList lets the user pick one result for doAddGroup to append.
     */
    public void addGroup(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Select Groups");

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText text = new EditText(activity);
        text.setHint("Enter search names");
        text.setSingleLine(true);
        layout.addView(text);

        builder.setView(layout);

        builder.setCancelable(false);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.showStatus("Searching...");
                ITmanUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LDAPConnection ldapConnection = ADUtils.getConnection(activity.serverInfo);

                            String defaultNC = ldapConnection.getRootDSE().getAttribute("defaultNamingContext").getValue();

                            // Filter.encodeValue escapes the typed text, so characters such as *
                            // or ( match literally. The result is a substring match on cn: "sales"
                            // gives (&(objectClass=group)(cn=*sales*)).
                            SearchRequest searchRequest = new SearchRequest(defaultNC, SearchScope.SUB, Filter.create("(&(objectClass=group)(cn=*"+Filter.encodeValue(text.getText().toString())+"*))"));

                            searchRequest.addControl(new ServerSideSortRequestControl(new SortKey("name")));
                            // Uses the same sort and virtual list view pairing as the primary
                            // group search. Here it returns the first sorted entry and up to 100
                            // after it, which caps the pick list.
                            searchRequest.addControl(new VirtualListViewRequestControl(1, 0, 100, 0, null));
                            SearchResult searchResult;
                            try {
                                searchResult = ldapConnection.search(searchRequest);
                            }
                            catch (LDAPSearchException e) {
                                // result code 10: continue with the partial result
                                if (e.getResultCode().intValue() == 10) {
                                    searchResult = e.getSearchResult();
                                }
                                else {
                                    throw e;
                                }
                            }

                            // The status is cleared before either outcome is reported. On an
                            // exception, showMessage reports the error instead.
                            activity.hideStatus();

                            List<SearchResultEntry> entryList = searchResult.getSearchEntries();
                            ArrayList<SearchResultEntry> entries = new ArrayList<>();
                            // The results are copied into a mutable ArrayList before the adapter
                            // in showSelectList receives them.
                            entries.addAll(entryList);

                            if (entries.size() == 0) {
                                activity.showMessage("No results found");
                            }
                            else {
                                showSelectList(entries);
                            }

                        }
                        catch (Exception e) {
                            activity.showMessage(e);
                        }
                    }
                });
            }
        });

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    public void removeGroup(View v) {
        int selected = listView.getCheckedItemPosition();
        // ITmanUtils.remove drops the element at the checked row index. This index matches
        // memberOf because refreshGroups sorts the array in place before it builds the rows.
        memberOf = (String[]) ITmanUtils.remove(memberOf, selected);
        activity.dirty = true;
        refreshGroups();
    }

    /**
     * Values in memberOf but not in the original become ModificationType.ADD changes. Original values missing
     * from memberOf become ModificationType.DELETE changes. When nothing changed, the list is empty.
     */
    public List<Modification> getModifications() {
        // For example, original {A, B} and current {B, C} give ADD C and then DELETE A; all ADD
        // changes come before any DELETE.
        ArrayList<Modification> mods = new ArrayList<>();
        if (memberOf != null) {
            String[] origMemberOf = activity.entry.getAttributeValues("memberOf");
            for (int i = 0; i < memberOf.length; i++) {
                if (!ITmanUtils.contains(origMemberOf, memberOf[i])) {
                    System.out.println("add group");
                    mods.add(new Modification(ModificationType.ADD, "memberOf", memberOf[i]));
                }
            }
            if (origMemberOf != null) {
                for (int i = 0; i < origMemberOf.length; i++) {
                    boolean found = false;
                    for (int j = 0; j < memberOf.length; j++) {
                        // This is an exact, case-sensitive String.equals. A current DN that
                        // differs from the original only in letter case produces a DELETE for the
                        // original.
                        if (memberOf[j].equals(origMemberOf[i])) {
                            found = true;
                        }
                    }
                    if (!found) {
                        mods.add(new Modification(ModificationType.DELETE, "memberOf", origMemberOf[i]));
                    }
                }
            }
        }
        return mods;
    }

    /**
     * Called from the background search thread. The builder is prepared here, but show and the
     * click listener run on the UI thread.
     */
    public void showSelectList(final List<SearchResultEntry> groups) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("Select group to add:");

        final ListView list = new ListView(activity);
        list.setAdapter(new ADListAdapter(activity, groups));

        dialog.setView(list);
        dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog d = dialog.show();
                // The listener is attached after show so it can capture the shown dialog d and
                // dismiss it once a group is picked.
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // SearchResultEntry is a subclass of Entry, so the cast only changes the
                        // static type for doAddGroup.
                        doAddGroup((Entry)groups.get(position));
                        d.dismiss();
                    }
                });
            }
        });
    }

}
