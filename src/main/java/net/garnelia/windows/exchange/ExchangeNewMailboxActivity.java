/*
 * Creates an Exchange mailbox from a form. loadDomains fills a spinner with the server's accepted
 * domains. save validates the fields, then sends one PowerShell command that builds a secure
 * password and calls New-Mailbox. The user principal name is the typed user name joined to the
 * chosen spinner entry, which already starts with @. On success the code logs an audit entry, sets
 * result code 99 and finishes, while a failed domain load closes the screen.
 */
package net.garnelia.windows.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class ExchangeNewMailboxActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    /**
     * Raw Get-AcceptedDomain output. loadDomains turns each entry's DomainName into a spinner
     * item.
     */
    private JsonArray domains;

    public void loadDomains() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    showStatus(getString(R.string.loading));
                    domains = windowsAPI.sendExchangeCommand("Get-AcceptedDomain");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String[] items = new String[domains.size()];
                            for (int i = 0; i < domains.size(); i++) {
                                // Example: DomainName example.com becomes @example.com, so save
                                // can append it straight to the user name.
                                items[i] = "@" + domains.get(i).getAsJsonObject().get("DomainName").getAsString();
                            }
                            addSpinnerItems(R.id.spinnerDomains, items, 0);
                            hideStatus();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed load ends the screen with an error, leaving no spinner to choose a
                    // domain from.
                    showMessageAndFinish(e);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_new_mailbox);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");

        ITmanUtils.setRegExFilter(findViewById(R.id.editAlias), "^[ \\[\\]@\\(\\);\\\\:<>\"]");

        loadDomains();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_exchange_new_mailbox, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void save() {
        // Checks run in this order: alias, display name, user name, password, then confirmation.
        // The first failing field gets the error and the focus.
        if (getViewText(R.id.editAlias).length() == 0) {
            ((EditText)findViewById(R.id.editAlias)).setError("Required");
            findViewById(R.id.editAlias).requestFocus();
        } else if (getViewText(R.id.editDisplayName).length() == 0) {
            ((EditText)findViewById(R.id.editDisplayName)).setError("Required");
            findViewById(R.id.editDisplayName).requestFocus();
        } else if (getViewText(R.id.editUserName).length() == 0) {
            ((EditText)findViewById(R.id.editUserName)).setError("Required");
            findViewById(R.id.editUserName).requestFocus();
        } else if (getViewText(R.id.editPassword).length() == 0) {
            ((EditText)findViewById(R.id.editPassword)).setError("Required");
            findViewById(R.id.editPassword).requestFocus();
        } else if (getViewText(R.id.editPassword).length() > 0 &&
                !getViewText(R.id.editPassword).equals(getViewText(R.id.editPasswordConfirm))) {
            ((EditText)findViewById(R.id.editPasswordConfirm)).setError("Does not match password");
            // Reached when the password is non-empty but the confirmation differs, which includes
            // an empty confirmation.
            findViewById(R.id.editPasswordConfirm).requestFocus();
        } else {
            if (ITmanUtils.ensureSubscribed()) {
                showStatus("Creating mailbox...");
                ITmanUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The escaped password becomes a SecureString in $pw. The statement
                            // ends with a semicolon, so New-Mailbox can follow in the same command
                            // string.
                            String cmd = "$pw = (ConvertTo-SecureString -String " +
                                    WindowsAPI.escapePSArg(getViewText(R.id.editPassword)) + " -AsPlainText -Force);";
                            // The spinner text already includes the @, so no separator is added.
                            String domain = ((Spinner)findViewById(R.id.spinnerDomains)).getSelectedItem().toString();
                            // Name, Alias and UserPrincipalName are always added. First name,
                            // initials and last name are added only when non-empty, so blank
                            // fields send no property to convertArg.
                            JsonObject args = new JsonObject();
                            args.addProperty("Name", getViewText(R.id.editDisplayName));
                            args.addProperty("Alias", getViewText(R.id.editAlias));
                            args.addProperty("UserPrincipalName", getViewText(R.id.editUserName) + domain);
                            if (getViewText(R.id.editFirstName).length() > 0) args.addProperty("FirstName", getViewText(R.id.editFirstName));
                            if (getViewText(R.id.editInitials).length() > 0) args.addProperty("Initials", getViewText(R.id.editInitials));
                            if (getViewText(R.id.editLastName).length() > 0) args.addProperty("LastName", getViewText(R.id.editLastName));
                            // The password never enters args. It reaches New-Mailbox only through
                            // $pw.
                            cmd += "New-Mailbox" + WindowsAPI.convertArg(args) + " -Password $pw";
                            windowsAPI.sendExchangeCommand(cmd);
                            // Logged only after the command returns without throwing, with the
                            // display name as the subject.
                            AuditLog.logAction("Created Mailbox",
                                    getViewText(R.id.editDisplayName),
                                    "Windows Exchange",
                                    windowsAPI.serverInfo);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Returns result code 99 to the caller, then closes.
                                    setResult(99);
                                    finish();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure keeps the form open with its contents and sets no result.
                            showMessage(e);
                        }
                    }
                });
            }
        }
    }
}
