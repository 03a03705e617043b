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

import d3.b_2;
import d3.d_2;
import d3.e_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;

/**
 * Edits the user's group list. memberOf is a working copy that the list shows. getModifications
 * compares it with the memberOf values still held on activity.entry.
 */
public class ADEditUserMemberOfFragment extends Fragment {

    public ADEditUserActivity activity;

    public String[] memberOf;

    public View view;

    public TextView textPrimaryGroup;

    public ListView listView;
    public Button buttonRemove;

    public q_2 primaryGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_ad_edit_user_memberof, container, false);

        // An entry with no memberOf values gives null. An empty array keeps the sort, the length
        // loops and the append from failing.
        memberOf = activity.entry.h("memberOf");
        if (memberOf == null) {
            memberOf = new String[] {};
        }

        textPrimaryGroup = view.findViewById(R.id.textPrimaryGroup);
        textPrimaryGroup.setText("Loading...");

        listView = view.findViewById(R.id.listView);

        buttonRemove = view.findViewById(R.id.buttonRemove);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Remove is enabled only once a row is checked. refreshGroups disables it again
                // because resetting the adapter drops the checked row.
                buttonRemove.setEnabled(true);
            }
        });

        refreshGroups();

        loadPrimaryGroup();

        return view;
    }

    public void refreshGroups() {
        // memberOf is sorted in place, so row i of the list always shows memberOf[i]. removeGroup
        // depends on this to turn the checked position back into an array index.
        Arrays.sort(memberOf, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });

        String[] allMemberOf = new String[memberOf.length];

        for (int i = 0;i < allMemberOf.length; i++) {
            allMemberOf[i] = ADUtils.getNameFromDN(memberOf[i]);
        }

        // This runs from the UI thread and also from loadPrimaryGroup's background thread, so the
        // view changes are posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The primary group is not among the memberOf values. It is shown on its own and
                // stays "Loading..." until a lookup finds it.
                if (primaryGroup != null) {
                    textPrimaryGroup.setText(primaryGroup.c("name"));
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
                String sid = ADUtils.decodeSID(activity.entry.g("objectSid"));
                System.out.println(sid);

                // The primary group's SID is the user's SID with the last part swapped for
                // primaryGroupID. For example, S-1-5-21-100-200-300-1105 with primaryGroupID 513
                // gives S-1-5-21-100-200-300-513.
                int i = sid.lastIndexOf("-");
                String primaryGroupSID = sid.substring(0, i) + "-" + activity.entry.c("primaryGroupID");
                try {
                    x_2 ldapConnection = ADUtils.getConnection(activity.serverInfo);

                    y0_2 searchResult = null;
                    try {
                        String defaultNC = ldapConnection.p().c("defaultNamingContext");
                        t_2 filter;
                        filter = t_2.b("(&(objectClass=group)(objectSID=" + primaryGroupSID + "))");

                        x0_2 searchRequest = new x0_2(defaultNC, b1_2.i, filter);
                        searchRequest.g(new b_2(new d_2()));
                        searchRequest.g(new e_2(1, 1, 0, null));

                        searchResult = ldapConnection.z(searchRequest);
                        // primaryGroup is set only when exactly one group matches. Otherwise it
                        // stays null and the label keeps "Loading...".
                        if (searchResult.l == 1) {
                            primaryGroup = searchResult.c().get(0);
                        }
                    }
                    catch (g0_2 e) {
                        // result code 10: take the entry from the partial result
                        if (e.c.b == 10) {
                            primaryGroup = e.l.c().get(0);
                        }
                        else {
                            throw e;
                        }
                    }

                    // This redraws with the primary group name. It also runs when no group
                    // matched.
                    refreshGroups();

                } catch (Exception e) {
                    // Failures are only printed, so the label keeps "Loading...".
                    e.printStackTrace();
                }
            }
        });
    }

    public void doAddGroup(q_2 entry) {
        if (memberOf == null) {
            memberOf = new String[] {};
        }
        // No duplicate check is made. A group picked twice appears in two rows.
        memberOf = (String[]) ITmanUtils.append(memberOf, entry.h);
        refreshGroups();
        activity.dirty = true;
    }

    /**
     * The typed text is searched as a substring of cn. The dialog cannot be dismissed by touching
     * outside it, only by OK or CANCEL.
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
                            x_2 ldapConnection = ADUtils.getConnection(activity.serverInfo);

                            String defaultNC = ldapConnection.p().b("defaultNamingContext").a();

                            x0_2 searchRequest = new x0_2(defaultNC, b1_2.i, t_2.b("(&(objectClass=group)(cn=*"+text.getText()+"*))"));

                            searchRequest.g(new b_2(new d_2()));
                            searchRequest.g(new e_2(1, 100, 0, null));
                            y0_2 searchResult;
                            try {
                                searchResult = ldapConnection.z(searchRequest);
                            }
                            catch (g0_2 e) {
                                // result code 10: continue with the partial result
                                if (e.c.b == 10) {
                                    searchResult = e.l;
                                }
                                else {
                                    throw e;
                                }
                            }

                            // The status is hidden before the message or picker appears, so the
                            // two are not shown together.
                            activity.hideStatus();

                            List<z0_2> entryList = searchResult.c();
                            ArrayList<z0_2> entries = new ArrayList<>();
                            entries.addAll(entryList);

                            // When nothing matches, a message is shown instead of an empty picker.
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
        // Remove stays disabled until a row is checked, so the position here points to a real row.
        int selected = listView.getCheckedItemPosition();
        memberOf = (String[]) ITmanUtils.remove(memberOf, selected);
        activity.dirty = true;
        refreshGroups();
    }

    /**
     * Values in memberOf but not in the original become j0_2.e changes. Original values missing
     * from memberOf become j0_2.h changes. When nothing changed, the list is empty.
     */
    public List<i0_2> getModifications() {
        ArrayList<i0_2> mods = new ArrayList<>();
        if (memberOf != null) {
            String[] origMemberOf = activity.entry.h("memberOf");
            for (int i = 0; i < memberOf.length; i++) {
                if (!ITmanUtils.contains(origMemberOf, memberOf[i])) {
                    System.out.println("add group");
                    mods.add(new i0_2(j0_2.e, "memberOf", memberOf[i]));
                }
            }
            // When the user started with no groups there is nothing to remove, so only additions
            // are built.
            if (origMemberOf != null) {
                for (int i = 0; i < origMemberOf.length; i++) {
                    boolean found = false;
                    for (int j = 0; j < memberOf.length; j++) {
                        // Removal matching uses exact, case-sensitive string equality.
                        if (memberOf[j].equals(origMemberOf[i])) {
                            found = true;
                        }
                    }
                    if (!found) {
                        mods.add(new i0_2(j0_2.h, "memberOf", origMemberOf[i]));
                    }
                }
            }
        }
        return mods;
    }

    /**
     * This is called from a background thread. The builder is prepared there, but show() and the
     * click listener run on the UI thread.
     */
    public void showSelectList(final List<z0_2> groups) {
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
                // The listener is attached after show() so the click can dismiss the dialog it
                // returned.
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        doAddGroup((q_2)groups.get(position));
                        d.dismiss();
                    }
                });
            }
        });
    }

}
