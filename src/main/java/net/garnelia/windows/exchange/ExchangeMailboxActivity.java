/*
 * Shows one mailbox passed in the launching intent as JSON, reloads it from the server, and lets
 * the user edit its address list, forwarding target, quotas and out-of-office reply before sending
 * them back as commands. onCreate starts refresh on a background thread. refresh fetches the
 * mailbox and has updateUI fill the views, and updateUI then starts a chain that loads statistics
 * and then the auto-reply settings, so the three server reads always run one after another. Edits
 * are held in memory in the emailAddresses array and the forwardingAddress and outOfOffice fields
 * until save builds a single Set-Mailbox command from them and saveAutoReply follows it. Save,
 * remove and disable each end by setting result 99 and finishing.
 */
package net.garnelia.windows.exchange;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

/**
 * Relies on helpers inherited from BaseActivity (setText, showStatus, inputDialog, confirm,
 * runOnUiThreadAfterDelay and others) for views, dialogs and threading.
 */
public class ExchangeMailboxActivity extends BaseActivity {

    /**
     * Its listener treats forwardingAddress as the real state, so a setChecked call that already
     * matches that field is ignored.
     */
    private Switch switchForwarding;
    private TextView textForwardingAddress;
    /**
     * Server JSON for the mailbox, replaced by refresh; its Alias value is the identity passed to
     * every write command.
     */
    private JsonObject mailbox;
    /**
     * Stays null until loadMailboxStatistics finishes, and updateMailboxStats shows "Loading..."
     * while it is null. It is an empty object when the server returns no rows.
     */
    private JsonObject mailboxStatistics;
    /**
     * Entries have the form "prefix:address", and an upper-case "SMTP:" prefix marks the primary.
     * The adapter reads this array directly, and save sends its current contents.
     */
    private String[] emailAddresses;
    private WindowsAPI windowsAPI;
    /**
     * Null means forwarding is off, and both forwarding switch paths compare against null rather
     * than reading the switch.
     */
    private String forwardingAddress = null;
    /**
     * Null means the auto-reply is off; otherwise this text is sent as both the internal and the
     * external message.
     */
    private String outOfOffice = null;
    private EmailAddressesAdapter adapter;
    /**
     * Read once from the intent so that refresh can fetch the mailbox again.
     */
    private String identity;
    private JsonObject autoReply;
    /**
     * Set by setPrimaryEmail; save then adds -EmailAddressPolicyEnabled $false to the command.
     */
    private boolean changedPrimaryEmail = false;

    /**
     * Must run on the UI thread, and loadAutoReply posts it there. outOfOffice is assigned before
     * setChecked, so the switch listener sees a matching state and does not open the dialog.
     */
    public void updateAutoReply() {
        Switch switchOutOfOffice = (Switch)findViewById(R.id.switchOutOfOffice);
        if(autoReply.get("AutoReplyState").getAsString().equals("Disabled")){
            outOfOffice = null;
            switchOutOfOffice.setChecked(false);
        }else{
            outOfOffice = autoReply.get("ExternalMessage").getAsString();
            switchOutOfOffice.setChecked(true);
            // Keeps only the text between <body> and </body>. For "<html><body> Away
            // </body></html>", <body> sits at index 6, so the substring runs from 12 to the
            // closing tag and " Away " trims to "Away".
            if(outOfOffice.indexOf("<body>") > 0) {
                outOfOffice = outOfOffice.substring(outOfOffice.indexOf("<body>")+6,outOfOffice.indexOf("</body>")).trim();
            }
        }
    }

    /**
     * Holds no copy of the data and indexes the activity's emailAddresses on each call, so whoever
     * changes or replaces that array must call notifyDataSetChanged.
     */
    public class EmailAddressesAdapter extends BaseAdapter {

        private final Context context;

        public EmailAddressesAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return emailAddresses.length;
        }

        @Override
        public Object getItem(int position) {
            return emailAddresses[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is handed in.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_one_line, parent, false);
            }

            String email = emailAddresses[position];
            boolean primary = false;
            if(email.contains(":")) {
                String[] parts = email.split(":");
                if(parts.length == 2) {
                    primary = parts[0].equals("SMTP");
                }
            }

            final TextView textView = (TextView) convertView.findViewById(R.id.textView);
            textView.setText(email);
            ((TextView)convertView.findViewById(R.id.textView2)).setText(primary ? "PRIMARY" : "");
            // Reads the array again when clicked, so the dialog gets the entry's value at click
            // time.
            convertView.setOnClickListener((view) -> clickedEmail(emailAddresses[position]));
            return convertView;
        }
    }

    public void clickAddEmail(View view) {
        // The whole prompt and its checks run off the UI thread; the array is replaced only inside
        // runOnUiThread.
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final String email = inputDialog("Enter email address:", true, false, null, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                // Canceling or entering nothing ends the flow without any message.
                if (email == null || email.length() <= 0) return;
                if (!ITmanUtils.isValidEmail(email)) {
                    showMessage("The address is not a valid email address!");
                    return;
                }

                if (ITmanUtils.contains(emailAddresses, "smtp:" + email) || ITmanUtils.contains(emailAddresses, "SMTP:" + email)) {
                    showMessage("The e-mail address already exists in the list.");
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // New addresses are always added as secondary; setPrimaryEmail is the only
                        // way to promote one.
                        emailAddresses = ITmanUtils.append(emailAddresses, "smtp:" + email);
                        adapter.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren((ListView) findViewById(R.id.listView3));
                    }
                });
            }
        });
    }

    /**
     * Enable with an empty text box leaves outOfOffice and the switch as they were, while Disable
     * always clears both.
     */
    public void clickAutoReply() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Out of Office");

        final EditText edit = new EditText(this);
        // Prefills the current message, which is null when the auto-reply is off.
        edit.setText(outOfOffice);
        builder.setView(edit);

        builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(edit.getText().length() > 0) {
                    outOfOffice = edit.getText().toString();
                    Switch switchOutOfOffice = (Switch)findViewById(R.id.switchOutOfOffice);
                    switchOutOfOffice.setChecked(true);
                }
                hideKeyboard();
            }
        });

        builder.setNegativeButton("Disable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                outOfOffice = null;
                Switch switchOutOfOffice = (Switch)findViewById(R.id.switchOutOfOffice);
                switchOutOfOffice.setChecked(false);
                hideKeyboard();
            }
        });

        builder.show();
    }

    /**
     * Opened both from the switch and from a tap on the address field, and prefilled with the
     * current address.
     */
    public void clickForwarding(String email) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Forwarding");

        final EditText edit = new EditText(this);
        if(email != null)
            edit.setText(email);
        builder.setView(edit);

        builder.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry still counts as set here because it is not null. save treats a
                // blank address like null and sends the disable arguments.
                forwardingAddress = edit.getText().toString();
                ((Switch)findViewById(R.id.switchForwarding)).setChecked(true);
                // Shows the label and the address field, which updateUI hides when forwarding is
                // off.
                findViewById(R.id.textForwardingAddress).setVisibility(View.VISIBLE);
                findViewById(R.id.editForwardingAddress).setVisibility(View.VISIBLE);
                setText(R.id.editForwardingAddress, forwardingAddress);
                hideKeyboard();
            }
        });

        builder.setNegativeButton("Disable", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                forwardingAddress = null;
                ((Switch)findViewById(R.id.switchForwarding)).setChecked(false);
                findViewById(R.id.textForwardingAddress).setVisibility(View.GONE);
                findViewById(R.id.editForwardingAddress).setVisibility(View.GONE);
                hideKeyboard();
            }
        });

        builder.show();
    }

    /**
     * The chosen item is matched by its label text, so renaming an item in the array also means
     * changing the comparisons below.
     */
    public void clickedEmail(final String email) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(email);
        final String[] items = {"Edit","Set Primary","Remove"};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(items[which].equals("Edit"))
                    editEmail(email);
                if(items[which].equals("Set Primary"))
                    setPrimaryEmail(email);
                if(items[which].equals("Remove"))
                    removeEmail(email);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /** Method to disable the Mailbox on the server. */
    public void disable() {
        // Nothing is sent until the user confirms, and the command then runs on a background
        // thread.
        confirm("Are you sure you want to disable this mailbox?", new Runnable() {
            @Override
            public void run() {
                showStatus("Disabling...");
                ITmanUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            windowsAPI.sendExchangeCommand("Disable-Mailbox -Confirm:$false -Identity " + WindowsAPI.escapePSArg(mailbox.get("Alias").getAsString()));
                            AuditLog.logAction("Disabled Mailbox", mailbox.get("DisplayName").getAsString(), "Windows Exchange", windowsAPI.serverInfo);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Result 99 and finish are posted to the UI thread. On failure
                                    // the message is shown and the activity stays open.
                                    setResult(99);
                                    finish();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMessage(e);
                        }
                    }
                });
            }
        });
    }

    /** Lets the user edit the given email address. */
    public void editEmail(final String email) {
        // Only the part after the first colon is editable; the prefix, including its case and so
        // the primary mark, is kept.
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                String[] parts = email.split(":");
                String editPart = inputDialog("Edit Email", true, false, parts[1],0);
                if (editPart == null || editPart.length() <= 0) return;
                // Only SMTP entries, in either case, must be valid addresses; other prefixes
                // accept any non-empty text.
                if (parts[0].equalsIgnoreCase("smtp") && !ITmanUtils.isValidEmail(editPart)) {
                    showMessage("The address is not a valid email address!");
                    return;
                }
                if (!editPart.equals(parts[1]) && (ITmanUtils.contains(emailAddresses, "smtp:" + editPart) || ITmanUtils.contains(emailAddresses, "SMTP:" + editPart))) {
                    showMessage("The e-mail address already exists in the list.");
                    return;
                }

                // Replaces the first exact match in place, so the array object stays the same and
                // only the adapter needs notifying.
                for (int i = 0; i < emailAddresses.length; i++) {
                    if (emailAddresses[i].equals(email)) {
                        emailAddresses[i] = parts[0] + ":" + editPart;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                                setListViewHeightBasedOnChildren((ListView) findViewById(R.id.listView3));
                            }
                        });
                        return;
                    }
                }
            }
        });
    }

    // Hides the soft keyboard after a 300 ms delay
    public void hideKeyboard() {
        // Runs on the UI thread after the delay. It sets the window's soft-input mode to hidden
        // and also asks the input method to hide the keyboard for whatever view has focus.
        runOnUiThreadAfterDelay(300, new Runnable() {
            @Override
            public void run() {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                View v = getCurrentFocus();
                if(v != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Makes a blocking server call on the caller's thread, and is called from the background chain
     * in loadMailboxStatistics. It takes the first row of the result.
     */
    public void loadAutoReply() {
        try {
            String alias = mailbox.get("Alias").getAsString();
            autoReply = windowsAPI.sendExchangeCommand("Get-MailboxAutoReplyConfiguration -Identity " + WindowsAPI.escapePSArg(alias)).get(0).getAsJsonObject();
            // Ends the loading status that updateUI showed before starting this chain.
            hideStatus();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateAutoReply();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while loading the auto-reply closes the screen, not just that section.
            showMessageAndFinish(e);
        }
    }

    public void loadMailboxStatistics() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String alias = mailbox.get("Alias").getAsString();
                    // An empty result becomes an empty object, so the screen shows "Unknown"
                    // instead of staying at "Loading...".
                    JsonArray array = windowsAPI.sendExchangeCommand("Get-MailboxStatistics -Identity " + WindowsAPI.escapePSArg(alias));
                    if (array.size() == 0)
                        mailboxStatistics = new JsonObject();
                    else
                        mailboxStatistics = array.get(0).getAsJsonObject();

                    // updateMailboxStats posts its own work to the UI thread, so it can be called
                    // from here.
                    updateMailboxStats();

                    // Runs on the same background thread only after the statistics load, and an
                    // exception in either step finishes the activity.
                    loadAutoReply();
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessageAndFinish(e);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_mailbox);
        Intent intent = getIntent();
        // The intent must carry a serialized "windowsAPI" and a "mailbox" JSON string. The fields
        // read here must exist, or the getAsString calls fail.
        windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
        mailbox =  (JsonObject) JsonParser.parseString(intent.getStringExtra("mailbox"));
        identity = mailbox.get("Identity").getAsString();
        setTitle(mailbox.get("DisplayName").getAsString());

        setText(R.id.editDisplayName, mailbox.get("DisplayName").getAsString());

        switchForwarding = (Switch)findViewById(R.id.switchForwarding);
        switchForwarding.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                // Returns early when the new state already matches forwardingAddress, which covers
                // the setChecked calls made by code.
                if (enabled == (forwardingAddress != null))
                    return;

                // Flips the switch back after 500 ms to match the field, so it only stays changed
                // if the dialog actually set or cleared forwardingAddress. Turning it on with no
                // address opens the dialog, and the switch then drops back off until Enable is
                // pressed.
                runOnUiThreadAfterDelay(500, new Runnable() {
                    @Override
                    public void run() {
                        switchForwarding.setChecked(forwardingAddress != null);
                    }
                });
                clickForwarding(forwardingAddress);
            }
        });

        // The field stored here is the address text view, and tapping it reopens the forwarding
        // dialog.
        textForwardingAddress = (TextView)findViewById(R.id.editForwardingAddress);
        textForwardingAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickForwarding(forwardingAddress);
            }
        });
        // The progress bar stays up until refresh posts updateUI and hides it. The fetch runs on a
        // background thread because it is a blocking server call.
        showProgressBar();
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_exchange_mailbox, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action returns true even when ensureSubscribed fails, so the menu event is consumed
        // without running the action.
        if(item.getItemId() == R.id.action_save) {
            if(ITmanUtils.ensureSubscribed()) {
                save();
            }
            return true;
        }else if(item.getItemId() == R.id.action_remove) {
            if(ITmanUtils.ensureSubscribed()) {
                remove();
            }
            return true;
        }else if(item.getItemId() == R.id.action_disable) {
            if(ITmanUtils.ensureSubscribed()) {
                disable();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run off the UI thread. It takes the first row returned for the stored identity, and any
     * failure, including an empty result, closes the screen with the exception text.
     */
    public void refresh() {
        try {
            mailbox =  windowsAPI.sendExchangeCommand("get-mailbox -Identity " + WindowsAPI.escapePSArg(identity)).get(0).getAsJsonObject();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUI();
                    hideProgressBar();
                }
            });

        }
        catch (Exception e) {
            showMessageAndFinish(e.toString());
        }
    }

    /** Method to remove the Mailbox from the server. */
    public void remove() {
        // Same flow as disable: confirm, send the command on a background thread, log, then set
        // result 99 and finish.
        confirm("Are you sure you want to remove this mailbox?", new Runnable() {
            @Override
            public void run() {
                showStatus("Removing...");
                ITmanUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            windowsAPI.sendExchangeCommand("Remove-Mailbox -Confirm:$false -Identity " + WindowsAPI.escapePSArg(mailbox.get("Alias").getAsString()));
                            AuditLog.logAction("Removed Mailbox", mailbox.get("DisplayName").getAsString(), "Windows Exchange", windowsAPI.serverInfo);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setResult(99);
                                    finish();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMessage(e);
                        }
                    }
                });
            }
        });
    }

    /** Method to delete selected email address. */
    public void removeEmail(String email) {
        // Only the upper-case "SMTP:" primary is protected; it has to be demoted with
        // setPrimaryEmail before it can be removed.
        if(email.startsWith("SMTP:"))
            showMessage("You cannot remove the Primary Address!");
        else {
            // Runs on the UI thread from the dialog click, so the adapter is notified right away.
            emailAddresses = ITmanUtils.remove(emailAddresses, email);
            adapter.notifyDataSetChanged();
            setListViewHeightBasedOnChildren((ListView) findViewById(R.id.listView3));
        }
    }


    /** Method uses a Runnable to perform the Mailbox save operation on a background thread. */
    public void save() {
        // The command string is built and sent on a background thread, and saveAutoReply is called
        // afterwards on that same thread.
        showStatus(getString(R.string.saving));
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder buf = new StringBuilder();
                    for(int i=0; i < emailAddresses.length; i++) {
                        String[] parts = emailAddresses[i].split(":");
                        buf.append((buf.length() > 0 ? "," : "") + WindowsAPI.escapePSArg(parts[0] + ":" + parts[1]));
                    }

                    String cmd = "Set-Mailbox -Identity " + WindowsAPI.escapePSArg(mailbox.get("Alias").getAsString()) + " -EmailAddresses " + buf.toString();

                    // Sent only after a primary change in this session; otherwise the address
                    // policy setting is left alone.
                    if(changedPrimaryEmail){
                        cmd += " -EmailAddressPolicyEnabled $false";
                    }
                    // A valid email goes to ForwardingSMTPAddress and clears ForwardingAddress.
                    // Any other text is sent through ForwardingAddress, with its own substitutions
                    // applied, and clears the SMTP field. Both keep delivery to the mailbox.
                    if(forwardingAddress != null && forwardingAddress.trim().length() > 0) {
                        String forwardTo = forwardingAddress.replaceAll("&","\"&\"");
                        forwardTo = forwardTo.replaceAll("\n;", "");
                        forwardTo = forwardTo.replaceAll("<br>", "\n");
                        if(ITmanUtils.isValidEmail(forwardingAddress))
                            cmd += " -DeliverToMailboxAndForward $true -ForwardingAddress $NULL -ForwardingSMTPAddress "+WindowsAPI.escapePSArg(forwardingAddress);
                        else
                            cmd += " -DeliverToMailboxAndForward $true -ForwardingSMTPAddress $NULL -ForwardingAddress " +WindowsAPI.escapePSArg(forwardTo);
                    }
                    else
                        cmd += " -DeliverToMailboxAndForward $false -ForwardingAddress $NULL -ForwardingSMTPAddress $NULL";

                    // An empty quota field means unlimited; any other text goes through quotaArg,
                    // which can throw before anything is sent.
                    if(getViewText(R.id.editWarnQuota).length() == 0) {
                        cmd += " -IssueWarningQuota unlimited" ;
                    }
                    else {
                        cmd += " -IssueWarningQuota " + quotaArg(getViewText(R.id.editWarnQuota)) ;
                    }

                    if(getViewText(R.id.editSendQuota).length() == 0) {
                        cmd += " -ProhibitSendQuota unlimited" ;
                    }
                    else {
                        cmd += " -ProhibitSendQuota " + quotaArg(getViewText(R.id.editSendQuota)) ;
                    }

                    if(getViewText(R.id.editSendRecvQuota).length() == 0) {
                        cmd += " -ProhibitSendReceiveQuota unlimited" ;
                    }
                    else {
                        cmd += " -ProhibitSendReceiveQuota " + quotaArg(getViewText(R.id.editSendRecvQuota)) ;
                    }
                    // A single command carries the addresses, forwarding and all three quotas. The
                    // audit entry and result 99 follow only if it succeeds.
                    windowsAPI.sendExchangeCommand(cmd);
                    AuditLog.logAction("Saved Mailbox", mailbox.get("DisplayName").getAsString(), "Windows Exchange", windowsAPI.serverInfo);
                    setResult(99);
                    // The auto-reply is a separate command sent only after the mailbox command
                    // succeeds, so a failure here leaves the mailbox changes already saved.
                    saveAutoReply();
                } catch (Exception e) {
                    e.printStackTrace();
                    // When the exception text contains Error: "…" after its start, only the quoted
                    // part is shown. For x Error: "Quota too low" y, the +8 skips the eight
                    // characters of the marker and the cut at the next quote leaves Quota too low.
                    if(e.toString().indexOf("Error: \"") > 0) {
                        String msg = e.toString().substring(e.toString().indexOf("Error: \"") + 8);
                        msg = msg.substring(0, msg.indexOf("\"")).trim();
                        showMessage(msg);
                    }
                    else
                        showMessage(e);
                }
            }
        });
    }

    /**
     * Accepts digits with an optional decimal part after trimming. " 2048 " gives "2048mb" and
     * "1.5" gives "1.5mb". "2GB" throws, and save's catch shows the message before any command is
     * sent.
     */
    private static String quotaArg(String value) {
        String v = value.trim();
        if (!v.matches("\\d+(\\.\\d+)?"))
            throw new IllegalArgumentException("Invalid quota: " + value);
        return v + "mb";
    }

    /** Method performs auto reply configuration. */
    public void saveAutoReply() {
        // When enabled, the settings go as a JSON parameter object rather than inside the command
        // string. When off, the state is set to disabled and the stored text is not sent.
        try {
            if(outOfOffice != null && outOfOffice.length() > 0) {
                JsonObject obj = new JsonObject();
                obj.addProperty("Identity", mailbox.get("Alias").getAsString());
                obj.addProperty("AutoReplyState", "enabled");
                obj.addProperty("InternalMessage", outOfOffice);
                obj.addProperty("ExternalMessage", outOfOffice);
                windowsAPI.sendExchangeCommand("Set-MailboxAutoReplyConfiguration", obj);
            }
            else
                windowsAPI.sendExchangeCommand("Set-MailboxAutoReplyConfiguration -Identity " + WindowsAPI.escapePSArg(mailbox.get("Alias").getAsString()) + " -AutoReplyState disabled");
            // On success the activity finishes with result 99; on failure the message is shown and
            // the screen stays open.
            setResult(99);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(e);
        }
    }

    /**
     * Makes the given address the primary one and demotes the former primary SMTP address to
     * "smtp:". Primaries of other address types stay as they are.
     */
    public void setPrimaryEmail(String email) {
        for(int i = 0; i < emailAddresses.length; i++) {
            if(emailAddresses[i].equals(email))
                emailAddresses[i] = "SMTP:" + email.split(":")[1];
            else if(emailAddresses[i].startsWith("SMTP:"))
                emailAddresses[i] = "smtp:" + emailAddresses[i].substring(5);

            // Marks the change so save turns off the address policy; otherwise it could reassign
            // the primary.
            changedPrimaryEmail = true;
            adapter.notifyDataSetChanged();
            setListViewHeightBasedOnChildren((ListView)findViewById(R.id.listView3));
        }
    }

    /**
     * The property must be present and a string. Any value other than empty or "unlimited" must
     * contain "(" and " bytes" around the byte count, or the parse fails.
     */
    public void setQuota(String propertyName, int fieldId) {
        String quotaStr = mailbox.get(propertyName).getAsString();
        boolean useDefaults = mailbox.get("UseDatabaseQuotaDefaults").getAsBoolean();
        if(quotaStr != null && quotaStr.length() > 0 && !quotaStr.equalsIgnoreCase("unlimited")) {
            System.out.println(quotaStr);
            int idx1 = quotaStr.indexOf("(");
            int idx2 = quotaStr.indexOf(" bytes");
            // Takes the text between "(" and " bytes" and strips commas. "2 GB (2,147,483,648
            // bytes)" gives 2147483648, and dividing by 1024 twice gives 2048. The integer
            // division rounds down, so 1,572,864 bytes shows 1.
            String byteCount = quotaStr.substring(idx1 + 1, idx2);
            long quotaBytes = Long.parseLong(byteCount.replace(",",""));
            long quotaMb = quotaBytes / 1024 / 1024;
            setText(fieldId,""+quotaMb);
        }
        else if(useDefaults && quotaStr.equalsIgnoreCase("unlimited")) {
            TextView quotaField = ((TextView) findViewById(fieldId));
            quotaField.setHint("Database Quota Default");
        }
    }

    /**
     * Posts itself to the UI thread, so it can be called from the background load.
     */
    public void updateMailboxStats() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mailboxStatistics == null) {
                    setText(R.id.editMailboxSize, "Loading...");
                    setText(R.id.editLastLogon, "Loading...");
                    return;
                }

                // Uses the object's ToString member when the size comes as an object; otherwise it
                // shows the element's JSON text.
                if (mailboxStatistics.has("TotalItemSize"))
                    setText(R.id.editMailboxSize, mailboxStatistics.get("TotalItemSize").isJsonObject() && mailboxStatistics.get("TotalItemSize").getAsJsonObject().has("ToString") ? mailboxStatistics.get("TotalItemSize").getAsJsonObject().get("ToString").getAsString() : mailboxStatistics.get("TotalItemSize").toString());
                else
                    setText(R.id.editMailboxSize, "Unknown");

                // Treats the value as seconds since the epoch and multiplies by 1000 for Date; a
                // missing or null value shows "Unknown".
                if(mailboxStatistics.has("LastLogonTime") && !mailboxStatistics.get("LastLogonTime").isJsonNull()) {
                    long millis = (long)(mailboxStatistics.get("LastLogonTime").getAsDouble() * 1000);
                    Date date = new Date(millis);
                    DateFormat df = new SimpleDateFormat("MM/d/yy hh:mm");
                    setText(R.id.editLastLogon, df.format(date));
                }
                else setText(R.id.editLastLogon, "Unknown");
            }
        });
    }

    /** Populates the Activity UI with data from the loaded mailbox. */
    public void updateUI() {
        setText(R.id.editAlias, mailbox.get("Alias").getAsString());
        setText(R.id.editOffice, mailbox.get("Office").getAsString());
        setQuota("IssueWarningQuota", R.id.editWarnQuota);
        setQuota("ProhibitSendQuota", R.id.editSendQuota);
        setQuota("ProhibitSendReceiveQuota", R.id.editSendRecvQuota);

        // forwardingAddress is set before the switch is checked, so the switch listener sees a
        // match and does not open the dialog.
        if(mailbox.get("DeliverToMailboxAndForward").getAsBoolean()) {
            System.out.println(mailbox);
            if (!mailbox.get("ForwardingSmtpAddress").isJsonNull()) {
                System.out.println(mailbox.get("ForwardingSmtpAddress"));
                forwardingAddress = mailbox.get("ForwardingSmtpAddress").getAsString();
                if (forwardingAddress.indexOf(":") >= 0 && forwardingAddress.split(":").length == 2)
                    forwardingAddress = forwardingAddress.split(":")[1];
                setText(R.id.editForwardingAddress, forwardingAddress);
            }
            else {
                System.out.println(mailbox.get("ForwardingAddress"));
                forwardingAddress = mailbox.get("ForwardingAddress").getAsString();
                setText(R.id.editForwardingAddress, forwardingAddress);
            }
            switchForwarding.setChecked(true);
            findViewById(R.id.textForwardingAddress).setVisibility(View.VISIBLE);
            findViewById(R.id.editForwardingAddress).setVisibility(View.VISIBLE);
        }
        else {
            forwardingAddress = null;
            findViewById(R.id.textForwardingAddress).setVisibility(View.GONE);
            findViewById(R.id.editForwardingAddress).setVisibility(View.GONE);
            switchForwarding.setChecked(false);
        }

        Switch switchOutOfOffice = (Switch)findViewById(R.id.switchOutOfOffice);
        // Installed here rather than in onCreate. outOfOffice is still null at this point, and
        // updateAutoReply sets it later, before it checks the switch. On a user toggle it uses the
        // same 500 ms reset as the forwarding switch.
        switchOutOfOffice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                if (enabled == (outOfOffice != null))
                    return;

                runOnUiThreadAfterDelay(500, new Runnable() {
                    @Override
                    public void run() {
                        switchOutOfOffice.setChecked(outOfOffice != null);
                    }
                });
                clickAutoReply();
            }
        });

        // Copies the server list into a plain array that the adapter and the edit methods share.
        JsonArray emails = mailbox.get("EmailAddresses").getAsJsonArray();
        emailAddresses = new String[emails.size()];
        for(int i = 0; i < emails.size(); i++)
            emailAddresses[i] = emails.get(i).getAsString();

        // A new adapter is created on every refresh and bound to the list view before its height
        // is set.
        adapter = new EmailAddressesAdapter(this);
        ((ListView)findViewById(R.id.listView3)).setAdapter(adapter);
        setListViewHeightBasedOnChildren((ListView) findViewById(R.id.listView3));
        setListViewHeightBasedOnChildren((ListView) findViewById(R.id.listView3));

        // This status stays up until loadAutoReply calls hideStatus at the end of the background
        // chain started on the next line.
        showStatus(getString(R.string.loading), true);
        loadMailboxStatistics();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}
