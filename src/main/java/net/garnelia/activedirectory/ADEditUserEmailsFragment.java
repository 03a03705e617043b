/*
 * Lists the user's proxyAddresses as a single-choice list and enables the action buttons according
 * to the tapped address. An address starting with "SMTP" enables only Edit, and any other address
 * enables Remove, Edit and Set Primary. The check is case-sensitive, so an address starting
 * "smtp:" counts as "any other". The activity field must be set before onCreateView.
 */
package net.garnelia.activedirectory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import net.garnelia.R;

public class ADEditUserEmailsFragment extends Fragment {
    public ADEditUserActivity activity;

    public View view;
    public ListView listView;
    public String[] addresses;
    public Button buttonRemove;
    public Button buttonEdit;
    public Button buttonSetPrimary;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ad_edit_user_emails, container, false);

        listView = view.findViewById(R.id.listView);
        addresses = activity.entry.getAttributeValues("proxyAddresses");
        // An entry without proxyAddresses gets an empty array, so the adapter and the click
        // handler always have an array to index.
        if (addresses == null)
            addresses = new String[0];

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, addresses);
        listView.setAdapter(adapter);

        buttonRemove = view.findViewById(R.id.buttonRemove);
        buttonEdit = view.findViewById(R.id.buttonEdit);
        buttonSetPrimary = view.findViewById(R.id.buttonSetPrimary);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (addresses[position].startsWith("SMTP")) {
                    buttonRemove.setEnabled(false);
                    buttonEdit.setEnabled(true);
                    buttonSetPrimary.setEnabled(false);
                }
                else {
                    buttonRemove.setEnabled(true);
                    buttonEdit.setEnabled(true);
                    buttonSetPrimary.setEnabled(true);
                }
            }
        });

        return view;
    }
}
