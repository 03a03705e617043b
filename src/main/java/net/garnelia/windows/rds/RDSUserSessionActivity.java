/*
 * Shows one Remote Desktop Services user session and lets the user disconnect it, log it off or
 * send it a message. onCreate parses the "windowsAPI" and "usersession" extras into fields that
 * every later action reads. The options menu is built from the same session state. Each action
 * builds a JsonObject holding HostServer and UnifiedSessionID, runs an RDS PowerShell command
 * through WindowsAPI on a background thread via ITmanUtils.runInBackground, then writes an
 * AuditLog entry. Disconnect and log off set RESULT_OK and finish, which makes the sessions list
 * refresh; sending a message keeps the screen open.
 */
package net.garnelia.windows.rds;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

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

public class RDSUserSessionActivity extends BaseActivity {

    /**
     * Raw session object as received; its ServerName, SessionId and UserName members are read by
     * every command and audit entry.
     */
    private JsonObject userSession;
    private WindowsAPI windowsAPI;

    /**
     * Sends the session's ServerName as HostServer and its SessionId as UnifiedSessionID to
     * Disconnect-RDUser with -Force. Any exception, from a missing JSON member or from the command
     * itself, is printed and shown, and the activity finishes.
     */
    public void disconnect() {
        showStatus("Disconnecting...");
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                try {
                    JsonObject params = new JsonObject();
                    params.addProperty("HostServer", userSession.get("ServerName").getAsString());
                    params.addProperty("UnifiedSessionID", userSession.get("SessionId").getAsInt());
                    windowsAPI.sendRDSCommand("Disconnect-RDUser -Force", params);

                    hideStatus();
                    // The result is set before showMessageAndFinish so that RESULT_OK reaches
                    // RDSUserSessionsActivity, whose launch callback refreshes the list only on
                    // that code.
                    setResult(RESULT_OK);
                    showMessageAndFinish("Disconnected!");
                    // Written only after the command returned without throwing; a failed command
                    // leaves no audit entry.
                    AuditLog.logAction("Disconnected", userSession.get("UserName").getAsString(), "RDS", windowsAPI.serverInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessageAndFinish(e);
                }
            }
        });
    }

    /**
     * Runs the same steps as disconnect, but the command is Invoke-RDUserLogoff -Force, which logs
     * the user off instead of only disconnecting.
     */
    public void logoff() {
        showStatus("Logging off...");
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                try {
                    JsonObject params = new JsonObject();
                    params.addProperty("HostServer", userSession.get("ServerName").getAsString());
                    params.addProperty("UnifiedSessionID", userSession.get("SessionId").getAsInt());
                    windowsAPI.sendRDSCommand("Invoke-RDUserLogoff -Force", params);

                    hideStatus();
                    setResult(RESULT_OK);
                    showMessageAndFinish("Logged off!");
                    AuditLog.logAction("Logged off", userSession.get("UserName").getAsString(), "RDS", windowsAPI.serverInfo);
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
        setContentView(R.layout.activity_rds_user_session);
        Intent intent = getIntent();

        windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
        // The extra is the row's JSON written with item.toString() by RDSUserSessionsActivity's
        // adapter.
        userSession = JsonParser.parseString(intent.getStringExtra("usersession")).getAsJsonObject();
        setText(R.id.textUser, userSession.get("DomainName").getAsString()+"\\"+userSession.get("UserName").getAsString());

        // SessionState is an object whose ToString member holds the state name, such as
        // STATE_DISCONNECTED; getStateName turns it into the shown label.
        String state = userSession.get("SessionState").getAsJsonObject().get("ToString").getAsString();
        setText(R.id.textState, RDSUserSessionsActivity.getStateName(state));
        setText(R.id.textServer, userSession.get("ServerName").getAsString());
        // The pattern uses no leading zeros on month, day and hour, with a 12-hour clock and an
        // AM/PM marker.
        DateFormat dateFormat = new SimpleDateFormat("M/d/yyyy h:mm a");
        try {
            // CreateTime is taken as seconds since the epoch and multiplied by 1000 for Date's
            // milliseconds; if the member is missing or not numeric, the exception is swallowed
            // and the field keeps its layout text.
            setText(R.id.textLogOnTime, dateFormat.format(new Date(userSession.get("CreateTime").getAsLong() * 1000)));
        } catch (Exception ex) {
        }

        // The dash stays whenever DisconnectTime is absent or fails to parse.
        setText(R.id.textDisconnectTime, "-");
        if (userSession.has("DisconnectTime")) {
            try {
                setText(R.id.textDisconnectTime, dateFormat.format(new Date(userSession.get("DisconnectTime").getAsLong() * 1000)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        int idleTime = userSession.get("IdleTime").getAsInt();
        if (idleTime == 0)
            setText(R.id.textIdleTime, "-");
        else {
            // Idle time is in milliseconds
            int ms = idleTime;
            // Example: 3,725,000 ms gives 1 hour with 125,000 ms left, then 2 minutes with 5,000
            // left, then 5 seconds, shown as "01:02:05". %02d is a minimum width, so 100 or more
            // hours print with three digits.
            int hours = ms / (60 * 60 * 1000);
            ms %= (60 * 60 * 1000);

            int minutes = ms / (60 * 1000);
            ms %= (60 * 1000);

            int seconds = ms / 1000;
            setText(R.id.textIdleTime, String.format("%02d:%02d:%02d", hours, minutes, seconds));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // For a disconnected session the disconnect and send-message items are removed, so log off
        // is the only session action still offered.
        getMenuInflater().inflate(R.menu.rds_session, menu);
        String state = userSession.get("SessionState").getAsJsonObject().get("ToString").getAsString();
        if (state.equals("STATE_DISCONNECTED")) {
            menu.removeItem(R.id.action_disconnect);
            menu.removeItem(R.id.action_send_message);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action first calls ITmanUtils.ensureSubscribed(); when it returns false nothing
        // runs, but the item is still reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_disconnect:
                if (ITmanUtils.ensureSubscribed()) disconnect();
                return true;
            case R.id.action_logoff:
                if (ITmanUtils.ensureSubscribed()) logoff();
                return true;
            case R.id.action_send_message:
                if (ITmanUtils.ensureSubscribed()) sendMessage();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a dialog with a single-line title, prefilled with the sender's login and the current
     * time, and an empty multi-line body. SEND hands both texts to sendMessage(String, String),
     * which does the checking; CANCEL only closes the dialog.
     */
    public void sendMessage() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Send Message");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 8 dp and 20 dp are converted to pixels so the dialog's padding scales with screen
        // density.
        int padding2 = (int)ITmanUtils.convertDpToPixel(8, this);
        int padding20 = (int)ITmanUtils.convertDpToPixel(20, this);
        layout.setPadding(padding20, padding2, padding20, padding2);

        final EditText title = new EditText(this);
        title.setHint("Title");
        title.setSingleLine(true);
        DateFormat dateFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss a");
        title.setText("Message from: " + windowsAPI.login + " Sent: " + dateFormat.format(new Date()));
        layout.addView(title);

        final EditText message = new EditText(this);
        message.setHint("Message");
        message.setSingleLine(false);
        layout.addView(message);

        alertDialogBuilder.setView(layout);
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton("SEND", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendMessage(title.getText().toString(), message.getText().toString());
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // Focus goes to the body after show(), since the title is already filled in.
        message.requestFocus();
    }

    public void sendMessage(final String title, final String message) {
        // An empty title or body shows a notice and sends nothing.
        if (title.length() == 0 || message.length() == 0) {
            showMessage("You must enter a title and a message!");
            return;
        }
        // Runs Send-RDUserMessage with the title and body. Unlike disconnect and log off, success
        // sets no result and keeps the screen open, but a failure still finishes the activity.
        showStatus("Sending message...");
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                try {
                    JsonObject params = new JsonObject();
                    params.addProperty("HostServer", userSession.get("ServerName").getAsString());
                    params.addProperty("UnifiedSessionID", userSession.get("SessionId").getAsInt());
                    params.addProperty("MessageTitle", title);
                    params.addProperty("MessageBody", message);
                    windowsAPI.sendRDSCommand("Send-RDUserMessage", params);

                    hideStatus();
                    // The audit entry is written before the confirmation is shown, and only on
                    // success.
                    AuditLog.logAction("Sent message", userSession.get("UserName").getAsString(), "RDS", windowsAPI.serverInfo);
                    showMessage("Sent Message!");
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessageAndFinish(e);
                }
            }
        });
    }
}
