/*
 * Shows the user's general attributes in editable fields, one EditText per LDAP attribute, read
 * from the parent activity's entry when the view is created. The view references are kept in
 * public fields, and the text holds the entry's values as they were at creation time.
 */
package net.garnelia.activedirectory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import net.garnelia.R;

public class ADEditUserGeneralFragment extends Fragment {
    public ADEditUserActivity activity;

    public View view;
    public EditText editFirstName;
    public EditText editInitials;
    public EditText editLastName;
    public EditText editFullName;
    public EditText editDisplayName;
    public EditText editDescription;
    public EditText editOffice;
    public EditText editTelephone;
    public EditText editEmail;
    public EditText editWebpage;
    public EditText editNotes;
    public EditText editEmployeeID;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ad_edit_user_general, container, false);

        editFirstName = view.findViewById(R.id.editFirstName);
        editInitials = view.findViewById(R.id.editInitials);
        editLastName = view.findViewById(R.id.editLastName);
        editFullName = view.findViewById(R.id.editFullName);
        editDisplayName = view.findViewById(R.id.editDisplayName);
        editDescription = view.findViewById(R.id.editDescription);
        editOffice = view.findViewById(R.id.editOffice);
        editTelephone = view.findViewById(R.id.editTelephone);
        editEmail = view.findViewById(R.id.editEmail);
        editWebpage = view.findViewById(R.id.editWebpage);
        editNotes = view.findViewById(R.id.editNotes);
        editEmployeeID = view.findViewById(R.id.editEmployeeID);

        // Without an activity or an entry, the fields keep their layout defaults instead of
        // failing. A missing attribute passes null to setText, which an EditText shows as empty.
        if (activity != null && activity.entry != null) {
            editFirstName.setText(activity.entry.getAttributeValue("givenName"));
            editInitials.setText(activity.entry.getAttributeValue("initials"));
            editLastName.setText(activity.entry.getAttributeValue("sn"));
            // The Full name field shows the name attribute, the same value that finish and delete
            // write into audit log entries.
            editFullName.setText(activity.entry.getAttributeValue("name"));
            editDisplayName.setText(activity.entry.getAttributeValue("displayName"));
            editDescription.setText(activity.entry.getAttributeValue("description"));
            editOffice.setText(activity.entry.getAttributeValue("physicalDeliveryOfficeName"));
            editTelephone.setText(activity.entry.getAttributeValue("telephoneNumber"));
            editEmail.setText(activity.entry.getAttributeValue("mail"));
            editWebpage.setText(activity.entry.getAttributeValue("wWWHomePage"));
            editNotes.setText(activity.entry.getAttributeValue("info"));
            editEmployeeID.setText(activity.entry.getAttributeValue("employeeID"));
        }

        return view;
    }
}
