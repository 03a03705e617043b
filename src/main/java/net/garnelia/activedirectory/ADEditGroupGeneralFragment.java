/*
 * Fills the general tab of a group editor from the Active Directory entry held by the owning
 * activity: the text fields get name, sAMAccountName, description, mail and info, and the
 * groupType bit flags pick the scope and type radio buttons. The activity field must be set before
 * the view is created, since onCreateView reads activity.entry directly.
 */
package net.garnelia.activedirectory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import net.garnelia.R;

public class ADEditGroupGeneralFragment extends Fragment
{
    public View view;
    public ADEditGroupActivity activity;

    public EditText editGroupName;
    public EditText editGroupNamePre2000;
    public EditText editDescription;
    public EditText editEmail;
    public EditText editNotes;

    public RadioButton radioGlobal;
    public RadioButton radioDomainLocal;
    public RadioButton radioUniversal;
    public RadioButton radioSecurity;
    public RadioButton radioDistribution;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance)
    {
        view = inflater.inflate(R.layout.fragment_ad_edit_group_general, parent, false);

        editGroupName = (EditText)view.findViewById(R.id.editGroupName);
        editGroupNamePre2000 = (EditText)view.findViewById(R.id.editGroupNamePre2000);
        editDescription = (EditText)view.findViewById(R.id.editDescription);
        editEmail = (EditText)view.findViewById(R.id.editEmail);
        editNotes = (EditText)view.findViewById(R.id.editNotes);

        radioGlobal = (RadioButton)view.findViewById(R.id.radioGlobal);
        radioDomainLocal = (RadioButton)view.findViewById(R.id.radioDomainLocal);
        radioUniversal = (RadioButton)view.findViewById(R.id.radioUniversal);
        radioSecurity = (RadioButton)view.findViewById(R.id.radioSecurity);
        radioDistribution = (RadioButton)view.findViewById(R.id.radioDistribution);

        editGroupName.setText(activity.entry.getAttributeValue("name"));
        editGroupNamePre2000.setText(activity.entry.getAttributeValue("sAMAccountName"));
        editDescription.setText(activity.entry.getAttributeValue("description"));
        editEmail.setText(activity.entry.getAttributeValue("mail"));
        editNotes.setText(activity.entry.getAttributeValue("info"));

        // getAttributeValueAsInteger yields an Integer that is unboxed here, so the entry needs a
        // groupType value. Bit 0x2 checks Global and bit 0x4 checks Domain Local, and each of
        // these two also disables the other choice.
        int groupType = activity.entry.getAttributeValueAsInteger("groupType");
        if ((groupType & 0x00000002) == 0x00000002)
        {
            radioGlobal.setChecked(true);
            radioDomainLocal.setEnabled(false);
        }
        if ((groupType & 0x00000004) == 0x00000004)
        {
            radioDomainLocal.setChecked(true);
            radioGlobal.setEnabled(false);
        }
        // Universal disables nothing, and with none of the three scope bits set no scope button is
        // checked.
        if ((groupType & 0x00000008) == 0x00000008)
            radioUniversal.setChecked(true);

        // The sign bit selects Security versus Distribution; for example, groupType 0x80000002
        // checks Global and Security and disables Domain Local.
        if ((groupType & 0x80000000) == 0x80000000)
            radioSecurity.setChecked(true);
        else
            radioDistribution.setChecked(true);

        return view;
    }
}
