/*
 * Shows one device of a BES user and offers lock, wipe and remove actions for it. onCreate reads
 * the server, user and device elements from the intent and fills the detail labels. For last
 * contact it shows the latest of three device timestamps parsed by parseTimestamp. Each menu
 * action opens a dialog whose confirm button hands off to a listener built with this activity. The
 * lock dialog also passes its three input fields and the dialog itself.
 */
package com.lorlara.garnelia.bes;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jdom2.Element;

public class BESUserDeviceActivity extends BaseActivity {
	BesServer bes;
	Element user, device;
	
	/**
	 * Returns epoch milliseconds, or 0 for null, empty or unparsable text, so 0 means no time in
	 * the comparisons in onCreate.
	 */
	private long parseTimestamp(String dateTime) {
		// Expects MM/dd/yyyy HH:mm:ss, read as GMT

		if ( dateTime == null || dateTime.length() == 0)
			return 0;
		
		// Fixed offsets: month at chars 0-1, day 3-4, year 6-9, hour 11-12, minute 14-15 and
		// second 17-18; the separators are skipped, not checked. Text shorter than 19 chars, or a
		// non-numeric field, throws and lands in the catch, which gives 0.
		try {
			int month = Integer.parseInt(dateTime.substring( 0,  2));
			int day = Integer.parseInt(dateTime.substring( 3,  5));
			int year = Integer.parseInt(dateTime.substring( 6,  10));
			int hour = Integer.parseInt(dateTime.substring( 11,  13));
			int minute = Integer.parseInt(dateTime.substring( 14,  16));
			int second = Integer.parseInt(dateTime.substring( 17,  19));
		
			Calendar c = Calendar.getInstance();
		    // Set before the fields so that they are read as GMT wall-clock values.
		    c.setTimeZone(TimeZone.getTimeZone("GMT"));
			c.set(Calendar.YEAR, year);
			// Calendar months count from 0, so month 12 is stored as 11.
			c.set(Calendar.MONTH, month - 1);
			c.set(Calendar.DATE, day);
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, second);

			return c.getTime().getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bes_user_device);
		setupToolbar();

		Intent myIntent = getIntent();
		bes = (BesServer)myIntent.getSerializableExtra("bes");
		user = (Element)myIntent.getSerializableExtra("user");
		device = (Element)myIntent.getSerializableExtra("device");
		
		setTitle(BesServer.getText(user, "displayName"));
		
		((TextView)findViewById(R.id.textPIN)).setText(BesServer.getText(device, "pin"));
		((TextView)findViewById(R.id.textModel)).setText(BesServer.getText(device, "model"));
		((TextView)findViewById(R.id.textVersion)).setText(BesServer.getText(device, "platformVersion"));
		((TextView)findViewById(R.id.textIMEI)).setText(BesServer.getText(device, "serialNumber"));

		String contact = BesServer.getText(device, "lastContactDate");
		String message = BesServer.getText(device, "lastMessageReceivedTime");
		String messageSent = BesServer.getText(device, "lastMessageSentTime");
		
		// Last contact is the largest of the three values. A missing or bad value is 0 and never
		// wins unless all three are 0, in which case the epoch instant is shown.
		long contactTed = parseTimestamp(contact);
		long messageTed = parseTimestamp(message);
		long messageSentTed = parseTimestamp(messageSent);
		if ( contactTed < messageTed )
			contactTed = messageTed;
		if ( contactTed < messageSentTed )
			contactTed = messageSentTed;

		// Formats in the device's default time zone, unlike the GMT parse.
		SimpleDateFormat format = new SimpleDateFormat("M/d/yy h:mm:ss aa");
		((TextView)findViewById(R.id.textContactDate)).setText(format.format(new Date(contactTed)));
		
		((TextView)findViewById(R.id.textPhone)).setText(BesServer.getText(device, "phoneNumber"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bes_user_device, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_setpassword) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Lock Device");
			// Not cancelable, so only the two buttons can end the dialog.
			builder.setCancelable(false);
			
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			final EditText passwordText = new EditText(this);
			passwordText.setSingleLine(true);
			passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordText.setHint("Password");
			// Caps each password entry at 32 chars; the message field below allows 255.
			passwordText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
			layout.addView(passwordText);
			
			final EditText confirmText = new EditText(this);
			confirmText.setSingleLine(true);
			confirmText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			confirmText.setHint("Confirm Password");
			confirmText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
			layout.addView(confirmText);
			
			final EditText messageText = new EditText(this);
			messageText.setSingleLine(true);
			messageText.setInputType(InputType.TYPE_CLASS_TEXT);
			messageText.setHint("Message");
			messageText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(255) });
			layout.addView(messageText);
			
			builder.setView(layout);
		
			// A builder handler would close the dialog on every click. Putting the real listener
			// on the button after show() keeps the dialog open until SetPasswordClickListener,
			// which gets the dialog, closes it.
			builder.setPositiveButton("SAVE", null);
			builder.setNegativeButton("CANCEL", new SetPasswordCancelListener(this));

			final AlertDialog dialog = builder.show();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.garnelia_green));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new SetPasswordClickListener(this, passwordText, confirmText, dialog, messageText));
		
			return true;
		}
		else if ( id == R.id.action_wipe ) {
			// All three remove dialogs follow one pattern: they are non-cancelable, CANCEL only
			// dismisses, and the red REMOVE hands off to its own confirm listener. The color is
			// set after show() because the button exists only then.
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage("Are you sure you want to delete ALL data and remove the device?")
				.setPositiveButton("REMOVE", new WipeConfirmListener(this))
				.setNegativeButton("CANCEL", null)
				.setCancelable(false)
				.show();
			
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
			
			return true;
		}
		else if ( id == R.id.action_removewipe ) {
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage("Are you sure your want to delete only the organization data and remove the device?")
				.setPositiveButton("REMOVE", new RemoveWipeConfirmListener(this))
				.setNegativeButton("CANCEL", null)
				.setCancelable(false)
				.show();

			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
			
			return true;
		}
		else if ( id == R.id.action_remove ) {
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage("Are you sure you want to remove the device for this user? The device may continue to receive email and other corporate data until the user accesses the corporate network from the device.")
				.setPositiveButton("REMOVE", new RemoveDeviceConfirmListener(this))
				.setNegativeButton("CANCEL", null)
				.setCancelable(false)
				.show();
			
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
			
			return true;
		}
		else if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
