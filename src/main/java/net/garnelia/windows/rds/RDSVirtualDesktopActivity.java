/*
 * Shows one virtual desktop from the "virtualDesktop" extra and who is connected to it, found
 * among the user sessions of the collection in "sessionCollection". onCreate draws the desktop
 * fields at once; userSessions is still null then, so the connection part is skipped. refresh then
 * fetches the sessions in the background and redraws on the UI thread.
 */
package net.garnelia.windows.rds;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class RDSVirtualDesktopActivity extends BaseActivity {

    private WindowsAPI windowsAPI;
    private JsonObject virtualDesktop;
    private JsonObject sessionCollection;
    /**
     * Null until the first refresh finishes; assigned on the background thread and read by
     * updateUI on the UI thread.
     */
    private JsonArray userSessions;

    public void updateUI() {
        setText(R.id.textName, virtualDesktop.get("VirtualDesktopName").getAsString());
        String state = virtualDesktop.get("State").getAsJsonObject().get("ToString").getAsString();
        setText(R.id.textState, state);
        setText(R.id.textServer, virtualDesktop.get("HostName").getAsString());

        // Connection details.
        if (userSessions != null) {
            // A session belongs to this desktop when its HostServer equals the desktop's HostName
            // and its ServerName equals the desktop's VirtualDesktopName.
            String hostName = virtualDesktop.get("HostName").getAsString();
            String serverName = virtualDesktop.get("VirtualDesktopName").getAsString();

            boolean found = false;
            // The loop does not stop at a match, so if several sessions match, the text from the
            // last one remains.
            for (int i = 0; i < userSessions.size(); i++) {
                JsonObject session = userSessions.get(i).getAsJsonObject();
                if (session.get("HostServer").getAsString().equals(hostName) && session.get("ServerName").getAsString().equals(serverName)) {
                    setText(R.id.textUser, session.get("DomainName").getAsString()+"\\"+session.get("UserName").getAsString());
                    state = session.get("SessionState").getAsJsonObject().get("ToString").getAsString();
                    state = RDSUserSessionsActivity.getStateName(state);
                    setText(R.id.textConnectionStatus, state + " - " + session.get("ServerName").getAsString());
                    found = true;
                }
            }
            // With no match, both fields are reset to a dash, which also clears text from an
            // earlier refresh.
            if (!found) {
                setText(R.id.textUser, "-");
                setText(R.id.textConnectionStatus, "-");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rds_virtual_desktop);
        Intent intent = getIntent();

        windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
        virtualDesktop = JsonParser.parseString(intent.getStringExtra("virtualDesktop")).getAsJsonObject();
        sessionCollection = JsonParser.parseString(intent.getStringExtra("sessionCollection")).getAsJsonObject();

        updateUI();
        refresh();
    }

    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                try {
                    String command = "Get-RDUserSession";
                    if (sessionCollection != null) {
                        String collectionName = sessionCollection.get("CollectionName").getAsString();
                        command += " -CollectionName " + WindowsAPI.escapePSArg(collectionName);
                    }
                    userSessions = windowsAPI.sendRDSCommand(command);
                    // updateUI writes to views, so it is posted to the UI thread rather than
                    // called from the background task.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateUI();
                        }
                    });
                }
                catch (Exception ex) {
                    // A failed session query shows the error and closes the screen.
                    showMessageAndFinish(ex);
                }
            }
        });
    }
}
