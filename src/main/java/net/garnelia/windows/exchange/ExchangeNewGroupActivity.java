/*
 * Collects a display name and an alias, creates an Exchange distribution group from them, and
 * returns RESULT_OK to the caller. save checks both fields on the UI thread. Only when both are
 * filled and ensureSubscribed passes does it run New-DistributionGroup in the background, log an
 * audit entry and finish.
 */
package net.garnelia.windows.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class ExchangeNewGroupActivity extends BaseActivity {
    private WindowsAPI windowsAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_new_group);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");

        // The pattern is a character class of space, square brackets, @, parentheses, semicolon,
        // backslash, colon, angle brackets and double quote. How it is applied is up to
        // setRegExFilter.
        ITmanUtils.setRegExFilter(findViewById(R.id.editAlias), "^[ \\[\\]@\\(\\);\\\\:<>\"]");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_exchange_new_group, menu);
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
        // Fields are checked in order, so only the first empty one gets the error and the focus.
        if (getViewText(R.id.editDisplayName).length() == 0) {
            ((EditText)findViewById(R.id.editDisplayName)).setError("Required");
            findViewById(R.id.editDisplayName).requestFocus();
        } else if (getViewText(R.id.editAlias).length() == 0) {
            ((EditText)findViewById(R.id.editAlias)).setError("Required");
            findViewById(R.id.editAlias).requestFocus();
        } else {
            if (ITmanUtils.ensureSubscribed()) {
                showStatus("Creating group...");
                ITmanUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Example: name Sales and alias sales give New-DistributionGroup
                            // -Name, then escaped Sales, then -Alias, then escaped sales.
                            String cmd = "New-DistributionGroup" +
                                    " -Name " + WindowsAPI.escapePSArg(getViewText(R.id.editDisplayName)) +
                                    " -Alias " + WindowsAPI.escapePSArg(getViewText(R.id.editAlias));
                            windowsAPI.sendExchangeCommand(cmd);
                            // The audit entry is written only after the command returns without
                            // throwing, and it records the raw display name.
                            AuditLog.logAction("Created Group",
                                    getViewText(R.id.editDisplayName), 
                                    "Windows Exchange",
                                    windowsAPI.serverInfo);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // RESULT_OK is what the groups list waits for to reload.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure leaves the form open with its contents and sets no result.
                            showMessage(e);
                        }
                    }
                });
            }
        }
    }
}
