/*
 * Screen for creating or editing an SSH or Telnet terminal entry: onCreate fills the spinners and,
 * when a service arrives in the serverInfo extra, restores its saved properties into the form.
 * Save validates the form in onOptionsItemSelected and may ask for confirmation on private
 * addresses. doSave then copies every field back into the service, stores it, logs it and finishes
 * with RESULT_OK. The foregroundColor and backgroundColor fields are shared by onCreate, the
 * changeColor picker and doSave, so a picked colour is only stored when Save is pressed.
 * connectionTypeChanged keeps the hostname and port fields in step with the chosen connection
 * type.
 */
package net.garnelia.terminal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.agents.TunnelManager;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.keychain.Keychain;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.ServerSettings;

public class AddTerminalActivity extends BaseActivity implements View.OnTouchListener {
	/**
	 * editServerInfo is null when adding; doSave then builds a new Service under folder instead of
	 * updating an existing one.
	 */
	private net.garnelia.services.Service editServerInfo, folder;
	/**
	 * Opaque ARGB colours; these defaults stay unless an edited service has its own or the picker
	 * changes them.
	 */
	private int foregroundColor = 0xff00ff00;
	private int backgroundColor = 0xff000000;
	/**
	 * Kept as a field so changeColor can tell, by identity, which of the two colour buttons opened
	 * it.
	 */
	private Button buttonBackground;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_terminal);
		setupActionBar();
		
		// Order matters: restoring looks up the saved type's index in this array, and doSave
		// stores the selected entry lower-cased.
		final String[] termTypes = { "VT52", "VT100", "VT102", "VT220", "XTERM", "XTERM-256COLOR" };
		final Spinner connectionSpinner = (Spinner)findViewById(R.id.spinnerConnectionType);

		// Setup connection spinner
		String[] itemList = new String[] { "SSH", "Telnet" };

		addSpinnerItems(R.id.spinnerConnectionType, itemList, 0);
		addSpinnerItems(R.id.spinnerTermType, termTypes, 5);
		itemList = new String[] { "Auto", "40x12", "80x24", "100x30", "160x48" };
		addSpinnerItems(R.id.spinnerWindowSize, itemList, 0);

		final Button buttonForeground = (Button)findViewById(R.id.buttonForeground);
		// Index 2 of getCompoundDrawables is the right-hand drawable; it is cast to
		// GradientDrawable and used as the colour swatch for each button.
		final GradientDrawable redGradientForeground = (GradientDrawable)buttonForeground.getCompoundDrawables()[2];
		buttonBackground = (Button)findViewById(R.id.buttonBackground);
		final GradientDrawable redGradientBackground = (GradientDrawable)buttonBackground.getCompoundDrawables()[2];

		itemList = new String[] { "LF", "CR", "CR+LF" };
		addSpinnerItems(R.id.spinnerReturn, itemList, 1);
		
		Intent intent = getIntent();
		editServerInfo = (net.garnelia.services.Service)intent.getSerializableExtra("serverInfo");
		folder = (net.garnelia.services.Service)intent.getSerializableExtra("folder");

		connectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				connectionTypeChanged();
			}

			public void onNothingSelected(AdapterView<?> parent) { }
		});

		if (editServerInfo != null) {
			setText(R.id.editDisplayName, editServerInfo.getStringProperty("name"));
			setText(R.id.editHostname, editServerInfo.getStringProperty("hostname"));
			
			((Switch)findViewById(R.id.switchShared)).setChecked(editServerInfo.getBooleanProperty("shared", false));
			this.foregroundColor = editServerInfo.getIntProperty("termForegroundColor", 0xff00ff00);
			this.backgroundColor = editServerInfo.getIntProperty("termBackgroundColor", 0xff000000);

			int port = editServerInfo.getIntProperty("port");
			// Port 0 shows as an empty field, and the type's default port is also blanked below so
			// the hint shows instead, e.g. SSH on 22 gives an empty field while SSH on 2222 shows
			// 2222.
			String portStr = ""+(port != 0 ? port : "");

			if (editServerInfo.getStringProperty("type").equalsIgnoreCase("ssh")) {
				connectionSpinner.setSelection(0);
				if (port == 22) portStr = "";
			}

			if (editServerInfo.getStringProperty("type").equalsIgnoreCase("telnet")) {
				connectionSpinner.setSelection(1);
				if (port == 23) portStr = "";
			}
			setText(R.id.editPort, portStr);
			
			// Only the width is read back; 0 means Auto, and a width other than 40, 80, 100 or 160
			// leaves the spinner unchanged.
			if (editServerInfo.getIntProperty("termWidth") != 0) {
				if (editServerInfo.getIntProperty("termWidth") == 40)  setSelection(R.id.spinnerWindowSize, 1);
				if (editServerInfo.getIntProperty("termWidth") == 80)  setSelection(R.id.spinnerWindowSize, 2);
				if (editServerInfo.getIntProperty("termWidth") == 100) setSelection(R.id.spinnerWindowSize, 3);
				if (editServerInfo.getIntProperty("termWidth") == 160) setSelection(R.id.spinnerWindowSize, 4);
			}
			
			// doSave stores the type lower-case, so it is upper-cased to match termTypes, e.g.
			// xterm becomes XTERM at index 4.
			if (editServerInfo.hasProperty("termType"))
				setSelection(R.id.spinnerTermType, ITmanUtils.indexOf(termTypes, editServerInfo.getStringProperty("termType").toUpperCase()));
			
			// The saved line ending maps back to spinnerReturn positions: LF to 0, CR to 1, CR+LF
			// to 2.
			if (editServerInfo.hasProperty("token")) {
				if (editServerInfo.getStringProperty("token").equals("\n"))   setSelection(R.id.spinnerReturn, 0);
				if (editServerInfo.getStringProperty("token").equals("\r"))   setSelection(R.id.spinnerReturn, 1);
				if (editServerInfo.getStringProperty("token").equals("\r\n")) setSelection(R.id.spinnerReturn, 2);
			}
			
			setTitle("Edit Terminal");
		}
		
		// Applied after any restored colours so the swatches show the saved values rather than the
		// defaults.
		redGradientForeground.setColor(foregroundColor);
		redGradientBackground.setColor(backgroundColor);
		
		TunnelManager.loadAgentsSpinner(this, editServerInfo);


		// Called directly as well as from the spinner listener, so field visibility matches the
		// restored type even if no selection event fires.
		connectionTypeChanged();
		
		findViewById(R.id.editHostname).requestFocus();
		
		// An existing service's keychain item takes precedence; otherwise a keychainItem extra
		// from the caller preselects one.
		String keychainId = Keychain.getItemId(editServerInfo);
		if (keychainId == null)
			keychainId = getIntent().getStringExtra("keychainItem");

		Keychain.loadAuthSpinner(this, (Spinner)findViewById(R.id.spinnerAuth), keychainId, new String[] { "password", "sshprivatekey"});

		// INVISIBLE alone keeps the layout space, so the height is also cut to 1 pixel to collapse
		// the authentication row.
		if (ServerSettings.companyAccessControl("preventSavingCredentials", false)) {
			findViewById(R.id.labelAuthentication).setVisibility(View.INVISIBLE);
			findViewById(R.id.labelAuthentication).getLayoutParams().height = 1;
			findViewById(R.id.spinnerAuth).setVisibility(View.INVISIBLE);
			findViewById(R.id.spinnerAuth).getLayoutParams().height = 1;
		}
	}


	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_server_menu, menu);
		return true;
	}

	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		case R.id.action_save:
			Spinner connectionSpinner = (Spinner)findViewById(R.id.spinnerConnectionType);
			// Positions 0 and 1 (SSH, Telnet) need a hostname and an in-range port; any other
			// position only needs a display name.
			if (connectionSpinner.getSelectedItemPosition() < 2) {
				String hostname = ((EditText)findViewById(R.id.editHostname)).getText().toString();
				if (hostname.length() == 0) {
					((EditText)findViewById(R.id.editHostname)).setError("Hostname is required");
					((EditText)findViewById(R.id.editHostname)).requestFocus();
					return true;
				}

				// 0 passes this check; doSave then keeps the type's default port because it only
				// overrides for values above 0.
				int port = ITmanUtils.parseInt(getViewText(R.id.editPort));
				if (port < 0 || port > 65535) {
					((EditText)findViewById(R.id.editPort)).setError("Port must be between 1 and 65535");
					((EditText)findViewById(R.id.editPort)).requestFocus();
					return true;
				}

				// For a private address with agent position 0, doSave runs from the confirmation
				// dialog's callback instead of here, and the handler returns without saving.
				if (TunnelManager.isPrivateAddress(hostname) && ((Spinner)findViewById(R.id.spinnerAgent)).getSelectedItemPosition() == 0) {
					confirm("The address appears to be on a private network, it is recommended to use the Private Network Connector to manage this server", "CONNECT ANYWAYS", "CANCEL", new Runnable() { public void run()	{ doSave(); } });
					return true;
				}
			} else {
				if (((EditText)findViewById(R.id.editDisplayName)).getText().toString().length() == 0) {
					((EditText)findViewById(R.id.editDisplayName)).setError("Display Name is required");
					((EditText)findViewById(R.id.editDisplayName)).requestFocus();
					return true;
				}
			}

			doSave();

			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

	public void doSave() {
		// Edits change the passed-in service in place; new entries are created inside folder.
		net.garnelia.services.Service newServerInfo = editServerInfo;
		if (editServerInfo == null)
			newServerInfo = new net.garnelia.services.Service(folder);

		newServerInfo.setProperty("shared", ((Switch)findViewById(R.id.switchShared)).isChecked());

		Spinner connectionSpinner = (Spinner)findViewById(R.id.spinnerConnectionType);
		// Type and default port are written first, so a blank or non-positive port field leaves 22
		// or 23, e.g. Telnet with an empty port saves 23.
		if (connectionSpinner.getSelectedItemPosition() == 0) {
			newServerInfo.setProperty("type", "SSH");
			newServerInfo.setProperty("port", 22);
		}
		if (connectionSpinner.getSelectedItemPosition() == 1) {
			newServerInfo.setProperty("type", "Telnet");
			newServerInfo.setProperty("port", 23);
		}

		// A blank display name is stored as null rather than as an empty string.
		if (getViewText(R.id.editDisplayName).length() == 0)
			newServerInfo.setProperty("name", null);
		else
			newServerInfo.setProperty("name", getViewText(R.id.editDisplayName));
		newServerInfo.setProperty("hostname", getViewText(R.id.editHostname).trim());

		if (ITmanUtils.parseInt(getViewText(R.id.editPort)) > 0)
			newServerInfo.setProperty("port", ITmanUtils.parseInt(getViewText(R.id.editPort)));
		
		Spinner spinnerAuth = (Spinner)findViewById(R.id.spinnerAuth);
		// Auth position 0 means no credential is chosen, so null is passed instead of a keychain
		// item.
		if (spinnerAuth.getSelectedItemPosition() > 0)
			Keychain.saveItemForService((JsonObject)spinnerAuth.getSelectedItem(), newServerInfo);
		else
			Keychain.saveItemForService(null, newServerInfo);

		newServerInfo.setProperty("termForegroundColor", foregroundColor);
		newServerInfo.setProperty("termBackgroundColor", backgroundColor);

		Spinner windowSizeSpinner = (Spinner)findViewById(R.id.spinnerWindowSize);
		// Each position maps to a fixed size, e.g. 2 gives 80x24; Auto stores 0x0, which onCreate
		// reads back as Auto.
		if (windowSizeSpinner.getSelectedItemPosition() == 0) {
			newServerInfo.setProperty("termWidth", 0);
			newServerInfo.setProperty("termHeight", 0);
		}
		if (windowSizeSpinner.getSelectedItemPosition() == 1) {
			newServerInfo.setProperty("termWidth", 40);
			newServerInfo.setProperty("termHeight", 12);
		}
		if (windowSizeSpinner.getSelectedItemPosition() == 2) {
			newServerInfo.setProperty("termWidth", 80);
			newServerInfo.setProperty("termHeight", 24);
		}
		if (windowSizeSpinner.getSelectedItemPosition() == 3) {
			newServerInfo.setProperty("termWidth", 100);
			newServerInfo.setProperty("termHeight", 30);
		}
		if (windowSizeSpinner.getSelectedItemPosition() == 4) {
			newServerInfo.setProperty("termWidth", 160);
			newServerInfo.setProperty("termHeight", 48);
		}
		
		// Stored lower-case, e.g. XTERM-256COLOR becomes xterm-256color.
		newServerInfo.setProperty("termType", ((Spinner)findViewById(R.id.spinnerTermType)).getSelectedItem().toString().toLowerCase());

		Spinner returnSpinner = (Spinner)findViewById(R.id.spinnerReturn);
		if (returnSpinner.getSelectedItemPosition() == 0) newServerInfo.setProperty("token", "\n");
		if (returnSpinner.getSelectedItemPosition() == 1) newServerInfo.setProperty("token", "\r");
		if (returnSpinner.getSelectedItemPosition() == 2) newServerInfo.setProperty("token", "\r\n");
		
		String tunnel = (String)((Spinner)findViewById(R.id.spinnerAgent)).getSelectedItem();
		// The entry None is stored as null so no agent is set.
		newServerInfo.setProperty("Agent", tunnel.equals("None") ? null : tunnel);

		// Storing, audit logging and RESULT_OK come only after every property is written; the
		// caller gets RESULT_OK once the activity finishes.
		net.garnelia.services.ServiceStore.save(newServerInfo);

		AuditLog.logAction("Saved", getViewText(R.id.editDisplayName), newServerInfo.getStringProperty("type"), newServerInfo);

		setResult(RESULT_OK);
		finish();
	}
	
	
	/**
	 * Returns false so the touch still reaches other handlers after focus is cleared from the two
	 * text fields.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		findViewById(R.id.editDisplayName).clearFocus();
		findViewById(R.id.editHostname).clearFocus();
		return false;
	}

	
	/**
	 * Opens an RGB picker for the view v; the chosen colour goes into backgroundColor when v is
	 * buttonBackground and into foregroundColor for any other view.
	 */
	public void changeColor(final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Color");

		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_colorpicker, null);
		final SeekBar red = (SeekBar)view.findViewById(R.id.seekBarRed);
		final SeekBar green = (SeekBar)view.findViewById(R.id.seekBarGreen);
		final SeekBar blue = (SeekBar)view.findViewById(R.id.seekBarBlue);
		final View colorView = view.findViewById(R.id.viewColor);
		
		// Rebuilds an opaque colour from the three bars and previews it, e.g. red 255, green 128,
		// blue 0 gives 0xffff8000.
		SeekBar.OnSeekBarChangeListener changeEvent = new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) { }
			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int color = 0xff000000 |
						(red.getProgress() << 16 & 0x00ff0000)|
						(green.getProgress() << 8 & 0x0000ff00) |
						(blue.getProgress() & 0x000000ff);

				colorView.setBackgroundColor(color);
			}
		};

		// Listeners are attached before the bars are seeded so the seeding calls can update the
		// preview.
		red.setOnSeekBarChangeListener(changeEvent);
		green.setOnSeekBarChangeListener(changeEvent);
		blue.setOnSeekBarChangeListener(changeEvent);

		if (v == buttonBackground) {
			// Splits the stored ARGB value into bytes, e.g. 0xff00ff00 seeds red 0, green 255,
			// blue 0.
			red.setProgress((backgroundColor >> 16) & 0x000000ff);
			green.setProgress((backgroundColor >> 8) & 0x000000ff);
			blue.setProgress(backgroundColor & 0x000000ff);
		}
		else {
			red.setProgress((foregroundColor >> 16) & 0x000000ff);
			green.setProgress((foregroundColor >> 8) & 0x000000ff);
			blue.setProgress(foregroundColor & 0x000000ff);
		}

		builder.setView(view);
		// Not cancelable, so the dialog is left only through SAVE or CANCEL; CANCEL leaves both
		// colour fields untouched.
		builder.setCancelable(false);
		builder.setPositiveButton("SAVE", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Updates the same right-hand swatch drawable used in onCreate; the field set here
				// reaches the service only when doSave runs.
				GradientDrawable gradient = (GradientDrawable)((Button)v).getCompoundDrawables()[2];
				int color = 0xff000000 |
						(red.getProgress() << 16 & 0x00ff0000)|
						(green.getProgress() << 8 & 0x0000ff00) |
						(blue.getProgress() & 0x000000ff);
				gradient.setColor(color);

				if (v == buttonBackground)
					backgroundColor = color;
				else
					foregroundColor = color;
			}
		});
		builder.setNegativeButton("CANCEL", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
		});

		AlertDialog dialog = builder.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.garnelia_green));
	}
	
	
	/**
	 * SSH (0) and Telnet (1) show hostname and port with their default port as hint; position 2
	 * hides them and marks the display name as required, matching the save validation.
	 */
	public void connectionTypeChanged() {
		Spinner connectionSpinner = (Spinner)findViewById(R.id.spinnerConnectionType);
		if (connectionSpinner.getSelectedItemPosition() == 0) {
			findViewById(R.id.textHostname).setVisibility(View.VISIBLE);
			findViewById(R.id.editHostname).setVisibility(View.VISIBLE);
			findViewById(R.id.textPort).setVisibility(View.VISIBLE);
			findViewById(R.id.editPort).setVisibility(View.VISIBLE);
			((EditText)findViewById(R.id.editPort)).setHint("22");
			((EditText)findViewById(R.id.editDisplayName)).setHint("Optional");
		}
		if (connectionSpinner.getSelectedItemPosition() == 1) {
			findViewById(R.id.textHostname).setVisibility(View.VISIBLE);
			findViewById(R.id.editHostname).setVisibility(View.VISIBLE);
			findViewById(R.id.textPort).setVisibility(View.VISIBLE);
			findViewById(R.id.editPort).setVisibility(View.VISIBLE);
			((EditText)findViewById(R.id.editPort)).setHint("23");
			((EditText)findViewById(R.id.editDisplayName)).setHint("Optional");
		}
		if (connectionSpinner.getSelectedItemPosition() == 2) {
			findViewById(R.id.editHostname).setVisibility(View.GONE);
			findViewById(R.id.editPort).setVisibility(View.GONE);
			findViewById(R.id.textHostname).setVisibility(View.GONE);
			findViewById(R.id.textPort).setVisibility(View.GONE);
			((EditText)findViewById(R.id.editDisplayName)).setHint("Required");
		}
	}

}
