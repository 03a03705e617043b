/*
 * Edits or creates one keychain entry of type "aws", which holds an optional name, an access key
 * and a secret key. An int "keychainItem" extra selects an existing entry in Keychain.keychain by
 * index; without it, save creates a new entry. save checks both keys, writes the fields into the
 * shared JsonObject, persists with Keychain.saveKeychain and returns the entry's authID. Delete
 * removes the entry after a confirmation dialog. Showing the secret key in plain text first goes
 * through Keychain.verifyPassword.
 */
package net.garnelia.keychain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.garnelia.BaseActivity;
import net.garnelia.R;

public class KeychainEditAWSActivity extends BaseActivity {

	private JsonObject keychainItem;
	/**
	 * Whether the secret key field currently shows plain text.
	 */
	private boolean showingPassword = false;
    
	public void clickShowPassword(View view) {
		final EditText editPassword = (EditText)findViewById(R.id.editSecretKey);
		final ImageButton showButton = (ImageButton)findViewById(R.id.imageButton);
		// Hiding happens at once, while showing is done only inside the Runnable given to
		// Keychain.verifyPassword.
		if (showingPassword) {
			showingPassword = false;
			showButton.setImageResource(R.drawable.keychain_showpw);
			editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else
			Keychain.verifyPassword(this, new Runnable() {
				@Override
				public void run() {
					showingPassword = true;
					showButton.setImageResource(R.drawable.keychain_hidepw);
					editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
			});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keychain_edit_aws);
		Intent intent = getIntent();
		// -1 marks an absent extra; the default of 0 in the second read is never used because the
		// extra is known to be present.
		if (intent.getIntExtra("keychainItem", -1) != -1) {
			// keychainItem is the same JsonObject held in Keychain.keychain, so later addProperty
			// and remove calls change the stored list directly.
			keychainItem = Keychain.keychain.get(intent.getIntExtra("keychainItem", 0)).getAsJsonObject();
			if (keychainItem.has("name"))
				setText(R.id.editName, keychainItem.get("name").getAsString());
			if (keychainItem.has("accesskey"))
				setText(R.id.editAccessKey, keychainItem.get("accesskey").getAsString());
			if (keychainItem.has("secretkey"))
				setText(R.id.editSecretKey, keychainItem.get("secretkey").getAsString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_keychain_edit, menu);
		// A new entry has nothing to delete yet, so the delete action is hidden.
		if (keychainItem == null)
			menu.findItem(R.id.action_delete).setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_save) {
			save();
			return true;
		} else if (id == R.id.action_delete) {
			new AlertDialog.Builder(this).
				setMessage("Are you sure want to delete this item?").
				setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes the matching element from the shared JsonArray, then writes the
						// whole keychain back.
						Keychain.keychain.remove(keychainItem);
						Keychain.saveKeychain();
						setResult(RESULT_OK);
						finish();
					}
				}).
				setNegativeButton("CANCEL", null).
				show().getButton(AlertDialog.BUTTON1).setTextColor(Color.RED);
			return true;
	    }
		return super.onOptionsItemSelected(item);
	}

	public void save() {
		// Both checks run before anything is changed, so a rejected save leaves an existing entry
		// untouched.
		if (getViewText(R.id.editAccessKey).length() == 0) {
			showMessage("You must enter an access key!");
			return;
		}
		if (getViewText(R.id.editSecretKey).length() == 0) {
			showMessage("You must enter a secret key!");
			return;
		}
		// A new entry gets a random UUID as authID and is appended before its fields are set;
		// because the array holds the same reference, the fields written next land in the stored
		// entry.
		if (keychainItem == null) {
			keychainItem = new JsonObject();
			keychainItem.addProperty("authID", UUID.randomUUID().toString());
			keychainItem.addProperty("type", "aws");
			Keychain.keychain.add(keychainItem);
		}
		// An empty name removes the property instead of storing an empty string.
		if (getViewText(R.id.editName).length() > 0)
			keychainItem.addProperty("name", getViewText(R.id.editName));
		else
			keychainItem.remove("name");
		if (getViewText(R.id.editAccessKey).length() > 0)
			keychainItem.addProperty("accesskey", getViewText(R.id.editAccessKey));
		else
			keychainItem.remove("accesskey");
		if (getViewText(R.id.editSecretKey).length() > 0)
			keychainItem.addProperty("secretkey", getViewText(R.id.editSecretKey));
		else
			keychainItem.remove("secretkey");
		Keychain.saveKeychain();
		Intent intent = new Intent();
		// For a new entry this is the UUID created above; the caller receives it in the result
		// intent.
		intent.putExtra("authID", keychainItem.get("authID").getAsString());
		setResult(RESULT_OK, intent);
		finish();
	}

}
