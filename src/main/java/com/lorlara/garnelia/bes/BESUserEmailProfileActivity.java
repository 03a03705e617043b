/*
 * Edits which email profile is assigned directly to a BES user and, for servers below version 12,
 * its override account settings. onCreate builds the spinner from the profiles array in the
 * extras, with None in front. If a direct profile element was passed, it preselects it and fills
 * the form from it; otherwise it starts LoadAddTask through loadDefaults. The save action
 * validates the override fields and starts SaveEmailProfileTask. updateOverrideVisibility keeps
 * the checkbox and inputs in step with the spinner, the checkbox and the server version.
 */
package com.lorlara.garnelia.bes;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;

import org.jdom2.Element;

public class BESUserEmailProfileActivity extends BaseActivity {
	Element user;
	Element directProfile;
	Object[] emailProfiles;
	Spinner profileSpinner;
	BesServer bes;

	/**
	 * Starts LoadAddTask with this activity; onCreate calls it only when no direct profile was
	 * passed.
	 */
	public void loadDefaults() {
		AppUtils.execute(new LoadAddTask(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bes_user_email_profile);
		setupToolbar();

		Intent myIntent = getIntent();
		bes = (BesServer)myIntent.getSerializableExtra("bes");
		user = (Element)myIntent.getSerializableExtra("user");
		directProfile = (Element)myIntent.getSerializableExtra("directUserEmailProfiles");
		emailProfiles = (Object[])myIntent.getSerializableExtra("emailProfiles");

		setTitle(BesServer.getText(user, "displayName"));

		// Any exception during setup, such as a null profiles array, goes to showError and leaves
		// the rest of the form unset.
		try {
			String directProfileUid = BesServer.getText(directProfile, "emailProfileUid");

			// Index 0 is None, so profile i sits at i + 1. For example, three profiles with the
			// second matching the direct uid give four names and selectedItem 2.
			String names[] = new String[emailProfiles.length + 1];
			int selectedItem = 0;

			names[0] = "None";
			for( int i = 0; i < emailProfiles.length; i++) {
				names[i + 1] = BesServer.getText((Element)emailProfiles[i], "name");
				// Later matches overwrite earlier ones, so the last profile with that uid is
				// selected.
				if ( BesServer.getText((Element)emailProfiles[i], "uid").equals(directProfileUid))
					selectedItem = i + 1;
			}

			// Enable the spinner
			profileSpinner = (Spinner)findViewById(R.id.spinner);
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			profileSpinner.setAdapter(spinnerArrayAdapter);
			((CheckBox)findViewById(R.id.checkOverride)).setOnCheckedChangeListener(new OverrideToggleListener(this));

			if ( directProfile == null )
				loadDefaults();
			else {
				profileSpinner.setSelection(selectedItem);

				((CheckBox)findViewById(R.id.checkOverride)).setChecked(BesServer.getText(directProfile, "useADSettings").equals("false"));
				((EditText)findViewById(R.id.editName)).setText(BesServer.getText(directProfile, "accountName"));
				((EditText)findViewById(R.id.editEmail)).setText(BesServer.getText(directProfile, "emailAddress"));
				((EditText)findViewById(R.id.editDomain)).setText(BesServer.getText(directProfile, "domain"));
				((EditText)findViewById(R.id.editUserName)).setText(BesServer.getText(directProfile, "username"));
			}

			profileSpinner.setOnItemSelectedListener(new ProfileSelectedListener(this));
		} catch(Exception e) {
			showError(e);
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bes_user_email_profile, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_save) {
			// Override fields are checked only below version 12, with a real profile chosen and
			// override ticked. Name, email and username must be non-empty; the domain may stay
			// blank.
			if ( bes.getVersion() < 12 && profileSpinner.getSelectedItemPosition() > 0 && ((CheckBox)findViewById(R.id.checkOverride)).isChecked()) {
				if (((EditText)findViewById(R.id.editName)).getText().toString().length() == 0) {
					((EditText)findViewById(R.id.editName)).setError("Name is required");
					((EditText)findViewById(R.id.editName)).requestFocus();
					// Returning true consumes the menu click without saving.
					return true;
				}
				if (((EditText)findViewById(R.id.editEmail)).getText().toString().length() == 0) {
					((EditText)findViewById(R.id.editEmail)).setError("Email is required");
					((EditText)findViewById(R.id.editEmail)).requestFocus();
					return true;
				}
				if (((EditText)findViewById(R.id.editUserName)).getText().toString().length() == 0) {
					((EditText)findViewById(R.id.editUserName)).setError("Username is required");
					((EditText)findViewById(R.id.editUserName)).requestFocus();
					return true;
				}
			}
			
			// The save task starts only when AppUtils.isOnline() returns true.
			if (AppUtils.isOnline()) {
				showMessage("Saving email profile...");
				AppUtils.execute(new SaveEmailProfileTask(this));	
			}
			return true;
		} else if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void updateOverrideVisibility() {
		// The checkbox shows only for a real profile on a server below version 12.
		if ( profileSpinner.getSelectedItemPosition() <= 0 || bes.getVersion() >= 12)
			((CheckBox)findViewById(R.id.checkOverride)).setVisibility(View.GONE);
		else
			((CheckBox)findViewById(R.id.checkOverride)).setVisibility(View.VISIBLE);

		// The inputs need all three: a profile chosen, the checkbox ticked and a version below 12.
		// For example, version 11 at position 2 with the box unticked shows the checkbox but hides
		// the inputs.
		if ( profileSpinner.getSelectedItemPosition() <= 0 || ! ((CheckBox)findViewById(R.id.checkOverride)).isChecked() || bes.getVersion() >= 12) {
			((TextView)findViewById(R.id.textName)).setVisibility(View.GONE);
			((EditText)findViewById(R.id.editName)).setVisibility(View.GONE);

			((TextView)findViewById(R.id.textEmail)).setVisibility(View.GONE);
			((EditText)findViewById(R.id.editEmail)).setVisibility(View.GONE);

			((TextView)findViewById(R.id.textDomain)).setVisibility(View.GONE);
			((EditText)findViewById(R.id.editDomain)).setVisibility(View.GONE);

			((TextView)findViewById(R.id.textUsername)).setVisibility(View.GONE);
			((EditText)findViewById(R.id.editUserName)).setVisibility(View.GONE);
		} else {
			((TextView)findViewById(R.id.textName)).setVisibility(View.VISIBLE);
			((EditText)findViewById(R.id.editName)).setVisibility(View.VISIBLE);

			((TextView)findViewById(R.id.textEmail)).setVisibility(View.VISIBLE);
			((EditText)findViewById(R.id.editEmail)).setVisibility(View.VISIBLE);

			((TextView)findViewById(R.id.textDomain)).setVisibility(View.VISIBLE);
			((EditText)findViewById(R.id.editDomain)).setVisibility(View.VISIBLE);			

			((TextView)findViewById(R.id.textUsername)).setVisibility(View.VISIBLE);
			((EditText)findViewById(R.id.editUserName)).setVisibility(View.VISIBLE);
		}
	}
}
