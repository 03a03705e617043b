/*
 * Collects the settings for creating a BES user from a user element and starts the create request.
 * onCreate reads the server and user from the intent extras. It fills the labels and override
 * inputs from the user, wires the checkbox and spinner listeners, and starts tasks through
 * AppUtils.execute for servers, installed servers, groups and email profiles. The create menu
 * action runs createUser, which checks that the server lists exist and validates the form before
 * starting CreateUserTask. updateFieldVisibility and updateGroupsLabel redraw parts of the form
 * from the spinner, checkbox and group-selection state held in fields.
 */
package com.lorlara.garnelia.bes;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;

import org.jdom2.Element;

public class BESUserCreateDetailsActivity extends BaseActivity {
	BesServer bes;
	private Element user;
	/**
	 * createUser treats a null servers or installedServers as still loading, and indexes servers
	 * directly by the instance spinner position.
	 */
	Element servers[];
	Element installedServers[];
	Element groups[];
	Spinner besInstanceSpinner, emailProfileSpinner;

	EditText accountEditText, emailEditText, domainEditText, usernameEditText, password;
	private EditText confirmPassword;
	private EditText expiryEditText;
	CheckBox overrideCheckBox, generatePasswordCheckBox;
	/**
	 * Parallel to groups: entry i marks groups[i] as chosen, and it is the checked-state array
	 * given to the group dialog.
	 */
	boolean groupSelected[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bes_user_create_details);
		setupToolbar();

		Intent myIntent = getIntent();
		bes = (BesServer)myIntent.getSerializableExtra("bes");
		user = (Element)myIntent.getSerializableExtra("user");
		
		setText(R.id.textName, BesServer.getText(user, "displayName"));
		setText(R.id.textEmail, BesServer.getText(user, "emailAddress"));

		besInstanceSpinner = (Spinner)findViewById(R.id.spinnerBESIntance);
		// A one-item placeholder adapter, so the spinner is not empty before the server list is
		// set.
		besInstanceSpinner.setAdapter(new ArrayAdapter<String>(BESUserCreateDetailsActivity.this, android.R.layout.simple_spinner_item,  new String[] { "Loading..." }));
		
		emailProfileSpinner = (Spinner)findViewById(R.id.spinnerEmailProfile);
		emailProfileSpinner.setAdapter(new ArrayAdapter<String>(BESUserCreateDetailsActivity.this, android.R.layout.simple_spinner_item, new String[] { "Loading..." }));
		
		// Hidden at first; updateFieldVisibility decides later whether the profile section shows.
		findViewById(R.id.viewProfile).setVisibility(View.GONE);
		emailProfileSpinner.setOnItemSelectedListener(new EmailProfileSelectedListener(this));
		
		overrideCheckBox = ((CheckBox)findViewById(R.id.checkOverride));
		accountEditText = ((EditText)findViewById(R.id.editAccount));
		emailEditText = ((EditText)findViewById(R.id.editEmail));
		domainEditText = ((EditText)findViewById(R.id.editDomain));
		usernameEditText = ((EditText)findViewById(R.id.editUserName));
		
		setText(R.id.editEmail, BesServer.getText(user, "emailAddress"));
		// The account field is prefilled with the email address as well, not with a separate
		// account value.
		setText(R.id.editAccount, BesServer.getText(user, "emailAddress"));
		setText(R.id.editDomain, BesServer.getText(user, "externalDomain"));
		setText(R.id.editUserName, BesServer.getText(user, "externalUsername"));

		generatePasswordCheckBox = ((CheckBox)findViewById(R.id.checkGeneratePassword));
		password = ((EditText)findViewById(R.id.editPassword));
		confirmPassword =  ((EditText)findViewById(R.id.editPasswordConfirm));
		expiryEditText = ((EditText)findViewById(R.id.editExpiry));
		
		overrideCheckBox.setOnCheckedChangeListener(new OverrideCheckedListener(this));
		generatePasswordCheckBox.setOnCheckedChangeListener(new GeneratePasswordCheckedListener(this));
		
		setText(R.id.textGroups, "None");
		// Must come after every view lookup above, because it reads the spinner, the override
		// checkbox and the four override inputs.
		updateFieldVisibility();
		
		loadServers();
		loadGroups();
		loadEmailProfiles();
	}

	public void loadServers() {
		// Two separate tasks; createUser waits until both servers and installedServers are
		// non-null.
		AppUtils.execute(new InstancesAddTask(this));
		AppUtils.execute(new InstancesInstalledLoadTask(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bes_user_create_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_create) {
			createUser();
			return true;
		} else if (id == android.R.id.home) {
			finish();
			return true;
		} 

		return super.onOptionsItemSelected(item);
	}

	public void createUser() {
		if ( servers == null || installedServers == null ) {
			showAlert("Please wait while the server list is loaded");
			return;
		}
		
		// Compared as plain strings, so two empty fields pass this check.
		if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
			confirmPassword.setError("The confirm password does not match the password!");
			confirmPassword.requestFocus();
			return;
		}

		// Account fields are required only for a non-cloud server with a real profile chosen
		// (position above 0) and override checked. The domain stays optional, and the email check
		// only looks for an @.
		if ( ! bes.isCloud() ) {
			if ( emailProfileSpinner.getSelectedItemPosition() > 0 && overrideCheckBox.isChecked() ) {
				if (accountEditText.getText().length() == 0) {
					accountEditText.setError("You must enter an account name.");
					accountEditText.requestFocus();
					return;
				}
				if (emailEditText.getText().toString().indexOf("@") < 0) {
					emailEditText.setError("You must enter a valid email.");
					emailEditText.requestFocus();
					return;
				}
				if (usernameEditText.getText().length() == 0) {
					usernameEditText.setError("You must enter a username name.");
					usernameEditText.requestFocus();
					return;
				}
			}
		}
		
		// The expiry text is parsed with 48 passed as the default. The 1 to 720 hour range is
		// enforced only when a password was typed, so 0 or 721 fails here while a blank password
		// skips the check.
		int expiry = AppUtils.parseIntOrDefault(expiryEditText.getText().toString(), 48);
		if ( password.getText().length() > 0) {
			if (expiry < 1 || expiry > 720) {
				expiryEditText.setError("You must enter an expiry between 1 and 720 hours.");
				expiryEditText.requestFocus();
				return;
			}
		}
		
		// Find the installed server that belongs to the selected instance
		String instanceUid = BesServer.getText(BesServer.getChild(servers[besInstanceSpinner.getSelectedItemPosition()], "besServices"), "installedServerUid");
		Element installedServer = null;
	
		// Linear scan that keeps the first installed server whose uid matches; with no match
		// installedServer stays null.
		for (int i = 0; i < installedServers.length; i++) {
			if (instanceUid.equals(BesServer.getText(installedServers[i], "uid"))) {
				installedServer = installedServers[i];
				break;
			}
		}
		
		// The user's email address serves as the uid handed to the task.
		final String userUid = BesServer.getText(user, "emailAddress");
		final Element besInstalledServer = installedServer;
		final int hourExpiry = expiry;
		
		// The task starts only when AppUtils.isOnline() returns true.
		if ( AppUtils.isOnline() ) {
			showMessage("Creating user...");
			
			AppUtils.execute(new CreateUserTask(this, userUid, besInstalledServer, hourExpiry));
		}
	}

	public void updateFieldVisibility() {
		// Position 0 is the spinner's first entry, so the profile section is hidden for it and for
		// any server at version 12 or above. For example, version 10 with position 1 shows it.
		if ( emailProfileSpinner.getSelectedItemPosition() == 0 || bes.getVersion() >= 12 )
			findViewById(R.id.viewProfile).setVisibility(View.GONE);
		else
			findViewById(R.id.viewProfile).setVisibility(View.VISIBLE);

		// The override inputs and their labels follow the checkbox alone, whatever the profile or
		// version.
		boolean checked = overrideCheckBox.isChecked();
		
		findViewById(R.id.textAccount).setVisibility(checked ? View.VISIBLE : View.GONE);
		accountEditText.setVisibility(checked ? View.VISIBLE : View.GONE);
		findViewById(R.id.textAccountEmail).setVisibility(checked ? View.VISIBLE : View.GONE);
		emailEditText.setVisibility(checked ? View.VISIBLE : View.GONE);
		findViewById(R.id.textAccountDomain).setVisibility(checked ? View.VISIBLE : View.GONE);
		domainEditText.setVisibility(checked ? View.VISIBLE : View.GONE);
		findViewById(R.id.textUsername).setVisibility(checked ? View.VISIBLE : View.GONE);
		usernameEditText.setVisibility(checked ? View.VISIBLE : View.GONE);
	}

	Element[] emailProfiles;

	public void loadEmailProfiles() {
		AppUtils.execute(new EmailProfileLoadTask(this));
	}

	public void editGroups(View v) {
		if (groups == null) {
			showMessage("Loading...");
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Groups");

		String names[] = new String[groups.length];

		// names runs parallel to groups and groupSelected, so dialog row i maps to groups[i].
		for( int i = 0; i < names.length; i++)
			names[i] = BesServer.getText(BesServer.getChild(groups[i], "localeNameAndDescription"), "name");

		builder.setMultiChoiceItems(names, groupSelected, new GroupSelectionListener(this));

		builder.setPositiveButton("SAVE", new SaveGroupsListener(this));

		// The positive button can only be fetched after show(), once the dialog's views exist.
		AlertDialog alert = builder.show();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.garnelia_green));
		
	}

	public void loadGroups() {
		AppUtils.execute(new GroupAddTask(this));
	}

	public void updateGroupsLabel() {
		StringBuffer selectedNames = new StringBuffer();
		// Joins the chosen names with commas and no spaces. For example, groupSelected {true,
		// false, true} over groups A, B, C gives A,C.
		for (int i = 0; i < groupSelected.length; i++) {
			if (groupSelected[i]) {
				selectedNames.append((selectedNames.length() > 0 ? "," : "") + BesServer.getText(BesServer.getChild(groups[i], "localeNameAndDescription"), "name"));
			}
		}

		// With nothing chosen the label falls back to None, the same text onCreate sets.
		if (selectedNames.length() == 0) {
			selectedNames.append("None");
		}

		setText(R.id.textGroups, selectedNames.toString());
	}
}
