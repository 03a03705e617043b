/*
 * Edits one SSH private-key entry in the shared Keychain.keychain list. onCreate loads an existing
 * entry when the intent carries a "keychainItem" index; otherwise the screen starts blank. The key
 * text can be typed, pasted from the clipboard or read from a chosen document. The password row is
 * shown only while the key text contains "ENCRYPTED". save validates the fields, writes them into
 * the entry, sorts and persists the keychain, and returns the entry's authID. Delete removes the
 * entry and returns result code 99.
 */
package net.garnelia.keychain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.UUID;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.PermissionCallback;

public class KeychainEditSSHKeyActivity extends BaseActivity {
    private Dialog fileChooser;
    /**
     * Starts false, so the password field opens masked; clickShowPassword flips it.
     */
    private boolean showingPassword = false;
    /**
     * Stays null for a new entry until save creates one; onCreateOptionsMenu also reads it to
     * decide whether delete is offered.
     */
    private JsonObject keychainItem;

    /**
     * Static entry point that forwards a file-chooser result to the given activity instance.
     */
    public static void handleFileChooserResult(KeychainEditSSHKeyActivity instance, int requestCode, Intent data) {
        instance.onFileChooserResult(requestCode, data);
    }

    private void onFileChooserResult(int requestCode, Intent data) {
        if (requestCode == Activity.RESULT_OK) {
            fileChosen(data.getData());
        }
    }

    public void clickLoadPEM(View view) {
        // The chooser opens only from the permission callback's onSuccess, so nothing opens unless
        // the permission is granted.
        requestPermission("android.permission.READ_EXTERNAL_STORAGE", new PermissionCallback() {
            @Override
            public void onSuccess() {
                showFileChooser("pem");
            }
        });
    }

    public void clickPaste(View view) {
        EditText editText=findViewById(R.id.editText2);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // An empty or missing clipboard leaves the key field unchanged; otherwise the field's text
        // is replaced, not appended to.
        if (clipboard.getPrimaryClip()!=null && clipboard.getPrimaryClip().getItemCount()>0) {
            // coerceToText turns a non-text clip item into text, so any first item yields a
            // string.
            editText.setText(clipboard.getPrimaryClip().getItemAt(0).coerceToText(this).toString());
        }
    }

    public void clickShowPassword(View v) {
        EditText txtKey=findViewById(R.id.editPassword);
        final ImageButton button=findViewById(R.id.imageButton);

        // Hiding needs no check, but revealing goes through Keychain.verifyPassword, and the state
        // changes only inside its Runnable.
        if (showingPassword) {
            showingPassword = false;
            button.setImageResource(R.drawable.keychain_showpw);
            txtKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            return;
        }
        Keychain.verifyPassword(this, new Runnable() {
            @Override
            public void run() {
                showingPassword = true;
                button.setImageResource(R.drawable.keychain_hidepw);
                txtKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        });
    }

    public void fileChosen(Uri fileUri) {
        try {
            String fileName=getRealFilePathFromUri(fileUri);
            // Keeps the part after the last slash. For example, if the fallback URI string ends in
            // "/keys/id_rsa", the name becomes "id_rsa"; a display name without slashes is kept
            // whole.
            fileName=fileName.substring(fileName.lastIndexOf("/")+1);
            // Fills the name only when it is blank, so a name the user already typed is kept.
            if (((EditText) findViewById(R.id.editName)).getText().toString().trim().length() == 0)
                setText(R.id.editName, fileName);
            InputStream is = getBaseContext().getContentResolver().openInputStream(fileUri);
            ((EditText) findViewById(R.id.editText2)).setText(ITmanUtils.readStreamFully(is));
        } catch (Exception e) { e.printStackTrace(); showMessage("Could not read the selected file."); }
    }

    public String getRealFilePathFromUri(final Uri uri) {
        // loadInBackground is called directly, so the query runs on the calling thread.
        Cursor cursor = new androidx.loader.content.CursorLoader(this, uri, null, null, null, null).loadInBackground();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // If "_display_name" is absent, getColumnIndex gives -1 and getString throws;
                    // the catch then falls through to the URI string.
                    return cursor.getString(cursor.getColumnIndex("_display_name"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the cursor on every path, including a successful return.
                cursor.close();
            }
        }
        // Reached when there is no cursor, no first row, or the lookup failed.
        return uri.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keychain_edit_sshkey);
        ((EditText) findViewById(R.id.editText2)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updatePasswordVisible();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        Intent intent = getIntent();
        // -1 is the "new entry" marker; any other value is an index into Keychain.keychain.
        if (intent.getIntExtra("keychainItem", -1) != -1) {
            keychainItem = Keychain.keychain.get(intent.getIntExtra("keychainItem", 0)).getAsJsonObject();
            if (keychainItem.has("name")) setText(R.id.editName, keychainItem.get("name").getAsString());
            if (keychainItem.has("login")) setText(R.id.editLogin, keychainItem.get("login").getAsString());
            if (keychainItem.has("password")) setText(R.id.editPassword, keychainItem.get("password").getAsString());
            if (keychainItem.has("privatekey")) setText(R.id.editText2, keychainItem.get("privatekey").getAsString());
        }
        // Sets the initial visibility even when no text change has fired, for example for a new,
        // empty entry.
        updatePasswordVisible();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_keychain_edit_sshkey, menu);
        // A new entry has nothing to remove yet, so delete stays hidden.
        if (keychainItem == null) menu.findItem(R.id.action_delete).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            save();
            return true;
        } else if (id == R.id.action_delete) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage("Are you sure want to delete this item?")
                    .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Keychain.keychain.remove(keychainItem);
                            Keychain.saveKeychain();
                            // Result code 99 lets the caller tell a deletion apart from a save,
                            // which returns RESULT_OK.
                            setResult(99);
                            finish();
                        }
                    })
                    .setNegativeButton("CANCEL", null)
                    .show();
            // Buttons exist only after show(), so the colour is set afterwards.
            Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setTextColor(Color.RED);
            return true;
        } else if (id == R.id.action_open) {
            clickLoadPEM(null);
            return true;
        } else if (id == R.id.action_paste) {
            clickPaste(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void save() {
        if (getViewText(R.id.editLogin).length() == 0) {
            showMessage("You must enter a login name!");
            return;
        }
        if (getViewText(R.id.editText2).length() == 0) {
            showMessage("You must enter a private key!");
            return;
        }
        // Requires a password only for keys containing "ENCRYPTED", the same marker that
        // updatePasswordVisible uses.
        if (getViewText(R.id.editText2).contains("ENCRYPTED") && getViewText(R.id.editPassword).length()==0) {
            showMessage("You must enter a private key password!");
            return;
        }

        // A new entry gets a random authID and the type "sshprivatekey" and is added to the list
        // before its fields are written.
        if (keychainItem==null) {
            keychainItem = new JsonObject();
            keychainItem.addProperty("authID", UUID.randomUUID().toString());
            keychainItem.addProperty("type", "sshprivatekey");
            Keychain.keychain.add(keychainItem);
        }

        // An empty field removes its property rather than storing an empty string; the same holds
        // for login and password below.
        if (getViewText(R.id.editName).length() > 0)
            keychainItem.addProperty("name", getViewText(R.id.editName));
        else
            keychainItem.remove("name");

        if (getViewText(R.id.editLogin).length() > 0)
            keychainItem.addProperty("login", getViewText(R.id.editLogin));
        else
            keychainItem.remove("login");

        if (getViewText(R.id.editPassword).length() > 0)
            keychainItem.addProperty("password", getViewText(R.id.editPassword));
        else
            keychainItem.remove("password");

        keychainItem.addProperty("privatekey", getViewText(R.id.editText2));

        // Sorts the list before persisting it; authID goes back to the caller so it can select
        // this entry.
        Keychain.sort();
        Keychain.saveKeychain();
        Intent intent = new Intent();
        intent.putExtra("authID", keychainItem.get("authID").getAsString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void showFileChooser(String extension) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        launchActivity(intent, (resultCode, data) -> {
            // Loads the file only on RESULT_OK with a non-null Intent and Uri; cancelling does
            // nothing.
            if (resultCode == RESULT_OK && data != null && data.getData() != null)
                fileChosen(data.getData());
        });
    }

    public void updatePasswordVisible() {
        // Shows the label, field and toggle together, or hides all three with GONE so they take no
        // layout space.
        int newVisible=((EditText)findViewById(R.id.editText2)).getText().toString().contains("ENCRYPTED") ? View.VISIBLE : View.GONE;
        findViewById(R.id.labelPassword).setVisibility(newVisible);
        findViewById(R.id.editPassword).setVisibility(newVisible);
        findViewById(R.id.imageButton).setVisibility(newVisible);
    }
}
