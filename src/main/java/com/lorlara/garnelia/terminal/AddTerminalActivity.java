/*
 * Shows a form for creating or editing one terminal connection entry (SSH or Telnet type, host,
 * port, credentials, colors, window size, terminal type, line ending, agent). onCreate fills the
 * spinners and reads the "serverInfo" and "folder" intent extras. When editing, it copies the
 * stored values back into the widgets. onOptionsItemSelected validates the form before calling
 * saveTerminal, which writes every widget into a ServerInfo, hands it to ServerStore.c and
 * AuditLog.a, sets result 1 and finishes. foregroundColor and backgroundColor are shared by
 * onCreate, the changeColor dialog and saveTerminal.
 */
package com.lorlara.garnelia.terminal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.gson.JsonObject;
import com.lorlara.garnelia.AppSettings;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.NetworkUtils;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.ServerInfo;
import com.lorlara.garnelia.ServerStore;
import com.lorlara.garnelia.auditlog.AuditLog;
import com.lorlara.garnelia.keychain.KeychainHelper;
import com.lorlara.garnelia.utils.AppUtils;

public class AddTerminalActivity extends BaseActivity implements View.OnTouchListener {
    Button backgroundButton;
    private Button foregroundButton;

    private ServerInfo folder;
    private ServerInfo serverInfo;

    int foregroundColor = 0xff00ff00;
    int backgroundColor = 0xff000000;

    /**
     * The clicked view picks the color being edited: only backgroundButton edits backgroundColor,
     * and any other view edits foregroundColor. ColorSaveListener receives the same view and the
     * three bars, so it can tell which color to update on SAVE.
     */
    public void changeColor(final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Color");
        final View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_colorpicker, null);
        SeekBar seekBarRed = (SeekBar) v.findViewById(R.id.seekBarRed);
        SeekBar seekBarGreen = (SeekBar) v.findViewById(R.id.seekBarGreen);
        SeekBar seekBarBlue = (SeekBar) v.findViewById(R.id.seekBarBlue);

        View viewColor = v.findViewById(R.id.viewColor);

        ColorSeekListener seekListener = new ColorSeekListener(this, seekBarRed, seekBarGreen, seekBarBlue, viewColor);
        seekBarRed.setOnSeekBarChangeListener(seekListener);
        seekBarGreen.setOnSeekBarChangeListener(seekListener);
        seekBarBlue.setOnSeekBarChangeListener(seekListener);

        // Start the sliders at the current RGB components of the chosen color
        if (view == backgroundButton) {
            // Each slider gets one byte of the color; the alpha byte gets no slider. For example,
            // the default foreground 0xff00ff00 gives red 0, green 255 and blue 0.
            seekBarRed.setProgress((backgroundColor >> 16) & 0xff);
            seekBarGreen.setProgress((backgroundColor >> 8) & 0xff);
            seekBarBlue.setProgress(backgroundColor & 0xff);
        }
        else {
            seekBarRed.setProgress((foregroundColor >> 16) & 0xff);
            seekBarGreen.setProgress((foregroundColor >> 8) & 0xff);
            seekBarBlue.setProgress(foregroundColor & 0xff);
        }

        builder.setView(v);
        // Back presses and taps outside do not close the dialog, so it ends only through SAVE or
        // CANCEL.
        builder.setCancelable(false);
        builder.setPositiveButton("SAVE", new ColorSaveListener(this, view, seekBarRed, seekBarGreen, seekBarBlue));
        builder.setNegativeButton("CANCEL", new ColorCancelListener(this));

        AlertDialog dialog = builder.show();
        // getButton is called after show() because the dialog creates its buttons only when it is
        // shown.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setTextColor(getResources().getColor(R.color.garnelia_green));
    }

    /**
     * Positions 0 and 1 show the host and port fields and set the port hint to that protocol's
     * default (22 or 23). Position 2 hides both fields and marks the display name as required. Any
     * other position leaves the fields as they are.
     */
    public void updateFieldVisibility() {
        Spinner spinnerMode = (Spinner) findViewById(R.id.spinnerConnectionType);
        if (spinnerMode.getSelectedItemPosition() == 0) {
            findViewById(R.id.textHostname).setVisibility(View.VISIBLE);
            findViewById(R.id.editHostname).setVisibility(View.VISIBLE);
            findViewById(R.id.textPort).setVisibility(View.VISIBLE);
            findViewById(R.id.editPort).setVisibility(View.VISIBLE);
            ((EditText)findViewById(R.id.editPort)).setHint("22");
            ((EditText)findViewById(R.id.editDisplayName)).setHint("Optional");
        }
        if (spinnerMode.getSelectedItemPosition() == 1) {
            findViewById(R.id.textHostname).setVisibility(View.VISIBLE);
            findViewById(R.id.editHostname).setVisibility(View.VISIBLE);
            findViewById(R.id.textPort).setVisibility(View.VISIBLE);
            findViewById(R.id.editPort).setVisibility(View.VISIBLE);
            ((EditText)findViewById(R.id.editPort)).setHint("23");
            ((EditText)findViewById(R.id.editDisplayName)).setHint("Optional");
        }
        if (spinnerMode.getSelectedItemPosition() == 2) {
            findViewById(R.id.editHostname).setVisibility(View.GONE);
            findViewById(R.id.editPort).setVisibility(View.GONE);
            findViewById(R.id.textHostname).setVisibility(View.GONE);
            findViewById(R.id.textPort).setVisibility(View.GONE);
            ((EditText)findViewById(R.id.editDisplayName)).setHint("Required");
        }
    }

    public void saveTerminal() {
        // Editing reuses the loaded serverInfo; a new entry is built from the folder extra.
        ServerInfo jobj = (serverInfo == null) ? new ServerInfo(folder) : serverInfo;
        jobj.b("shared", ((Switch) findViewById(R.id.switchShared)).isChecked());
        Spinner spinnerDeviceType = (Spinner) findViewById(R.id.spinnerConnectionType);
        if (spinnerDeviceType.getSelectedItemPosition() == 0) {
            jobj.c("type", "SSH");
            jobj.b("port", 22);
        }
        if (spinnerDeviceType.getSelectedItemPosition() == 1) {
            jobj.c("type", "Telnet");
            jobj.b("port", 23);
        }

        // An empty display name is stored as null rather than as an empty string.
        if (a(R.id.editDisplayName).length() == 0) {
            jobj.c("name",null);
        }
        else {
            jobj.c("name", a(R.id.editDisplayName));
        }
        jobj.c("hostname", a(R.id.editHostname));
        if (AppUtils.m(a(R.id.editPort)) > 0) {
            jobj.b("port", AppUtils.m(a(R.id.editPort)));
        }
        Spinner spinnerAuth = (Spinner) findViewById(R.id.spinnerAuth);

        // Position 0 of the auth spinner passes null instead of a selected JsonObject.
        if (spinnerAuth.getSelectedItemPosition() > 0) {
            KeychainHelper.a((JsonObject) spinnerAuth.getSelectedItem(), jobj);
        }
        else {
            KeychainHelper.a(null, jobj);
        }

        jobj.b("termForegroundColor", foregroundColor);
        jobj.b("termBackgroundColor", backgroundColor);

        Spinner spinnerWindowSize = (Spinner) findViewById(R.id.spinnerWindowSize);

        // These positions follow the sizes array in onCreate, and "Auto" stores 0x0. onCreate maps
        // termWidth back to a position, so the two mappings must change together.
        if (spinnerWindowSize.getSelectedItemPosition() == 0) {
            jobj.b("termWidth", 0);
            jobj.b("termHeight", 0);
        }
        else if (spinnerWindowSize.getSelectedItemPosition() == 1) {
            jobj.b("termWidth", 40);
            jobj.b("termHeight", 12);
        }
        else if (spinnerWindowSize.getSelectedItemPosition() == 2) {
            jobj.b("termWidth", 80);
            jobj.b("termHeight", 24);
        }
        else if (spinnerWindowSize.getSelectedItemPosition() == 3) {
            jobj.b("termWidth", 100);
            jobj.b("termHeight", 30);
        }
        else if (spinnerWindowSize.getSelectedItemPosition() == 4) {
            jobj.b("termWidth", 160);
            jobj.b("termHeight", 48);
        }
        // The entry is stored in lower case, e.g. "XTERM-256COLOR" becomes "xterm-256color".
        // onCreate converts it back to upper case to find it in types.
        jobj.c("termType", ((Spinner) findViewById(R.id.spinnerTermType)).getSelectedItem().toString().toLowerCase());

        Spinner spinnerReturn = (Spinner) findViewById(R.id.spinnerReturn);

        // Positions follow the endings array: LF, CR, CR+LF.
        if (spinnerReturn.getSelectedItemPosition() == 0) {
            jobj.c("token", "\n");
        }
        if (spinnerReturn.getSelectedItemPosition() == 1) {
            jobj.c("token", "\r");
        }
        if (spinnerReturn.getSelectedItemPosition() == 2) {
            jobj.c("token", "\r\n");
        }

        String agent = (String) ((Spinner) findViewById(R.id.spinnerAgent)).getSelectedItem();
        // The "None" entry is stored as null under "Agent".
        jobj.c("Agent", (agent.equals("None")) ? null : agent);

        ServerStore.c(jobj);
        AuditLog.a("Saved", a(R.id.editDisplayName), jobj.d("type"), jobj);
        // The caller receives result code 1 after a save.
        setResult(1);
        finish();
    }

    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Only response 99 to request 97 is handled; its "authID" extra is passed with the auth
        // spinner to KeychainHelper.a.
        if (responseCode == 99) {
            if (requestCode == 97) {
                KeychainHelper.a((Spinner) findViewById(R.id.spinnerAuth), intent.getStringExtra("authID"));
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView((int) R.layout.activity_add_terminal);
        d();

        String[] deviceTypes = new String[]{"SSH", "Telnet"};
        final Spinner spinnerDeviceType = (Spinner) findViewById(R.id.spinnerConnectionType);
        a(R.id.spinnerConnectionType, deviceTypes, 0);

        // The terminal type spinner starts at index 5 (XTERM-256COLOR), the window size at Auto
        // and, below, the line ending at CR.
        String[] types = new String[]{"VT52", "VT100", "VT102", "VT220", "XTERM", "XTERM-256COLOR"};
        a(R.id.spinnerTermType, types, 5);

        String[] sizes = new String[]{"Auto", "40x12", "80x24", "100x30", "160x48"};
        a(R.id.spinnerWindowSize, sizes, 0);

        foregroundButton = (Button) findViewById(R.id.buttonForeground);
        // Index 2 of getCompoundDrawables is the right-hand drawable. The cast needs it to be a
        // GradientDrawable, which is tinted near the end of onCreate.
        GradientDrawable gsd = (GradientDrawable) foregroundButton.getCompoundDrawables()[2];

        backgroundButton = (Button) findViewById(R.id.buttonBackground);
        GradientDrawable gsd2 = (GradientDrawable) backgroundButton.getCompoundDrawables()[2];

        String[] endings = new String[]{"LF", "CR", "CR+LF"};
        a(R.id.spinnerReturn, endings, 1);

        Intent i = getIntent();

        // Either extra may be missing; a null serverInfo means a new entry, and the title stays
        // unchanged.
        serverInfo = (ServerInfo) i.getSerializableExtra("serverInfo");
        folder = (ServerInfo) i.getSerializableExtra("folder");

        // The listener is attached before the setSelection calls below.
        spinnerDeviceType.setOnItemSelectedListener(new ConnectionTypeListener(this));

        if (serverInfo != null) {
            a(R.id.editDisplayName, serverInfo.d("name"));
            a(R.id.editHostname, serverInfo.d("hostname"));
            ((Switch)findViewById(R.id.switchShared)).setChecked(serverInfo.a("shared", false));
            foregroundColor = serverInfo.a("termForegroundColor", foregroundColor);
            backgroundColor = serverInfo.a("termBackgroundColor", backgroundColor);
            int port = serverInfo.c("port");
            // A stored port of 0 also leaves the field empty, so the hint shows instead.
            String portText = port == 0 ? "" : port + "";

            // Leave the port field empty when it holds the protocol's default port
            if (serverInfo.d("type").toLowerCase().equals("ssh")) {
                spinnerDeviceType.setSelection(0);
                if (port == 22) {
                    portText = "";
                }
            }

            if (serverInfo.d("type").toLowerCase().equals("telnet")) {
                spinnerDeviceType.setSelection(1);
                if (port == 23) {
                    portText = "";
                }
            }

            a(R.id.editPort, portText);

            // A width of 0 or any unlisted width leaves the spinner on Auto. termHeight is never
            // checked.
            if (serverInfo.c("termWidth") != 0) {
                if (serverInfo.c("termWidth") == 40) {
                    a(R.id.spinnerWindowSize, 1);
                }
                if (serverInfo.c("termWidth") == 80) {
                    a(R.id.spinnerWindowSize, 2);
                }
                if (serverInfo.c("termWidth") == 100) {
                    a(R.id.spinnerWindowSize, 3);
                }
                if (serverInfo.c("termWidth") == 160) {
                    a(R.id.spinnerWindowSize, 4);
                }
            }

            if (serverInfo.e("termType")) {
                a(R.id.spinnerTermType, AppUtils.c(types, serverInfo.d("termType").toUpperCase()));
            }

            if (serverInfo.e("token")) {
                if (serverInfo.d("token").equals("\n")) {
                    a(R.id.spinnerReturn, 0);
                }
                else if (serverInfo.d("token").equals("\r")) {
                    a(R.id.spinnerReturn, 1);
                }
                else if (serverInfo.d("token").equals("\r\n")) {
                    a(R.id.spinnerReturn, 2);
                }
            }

            setTitle("Edit Terminal");
        }
        // The swatches are tinted only after any stored colors have been loaded.
        gsd.setColor(foregroundColor);
        gsd2.setColor(backgroundColor);
        NetworkUtils.a(this, serverInfo);
        // This runs after the type selection is restored, so the visible fields match the loaded
        // entry.
        updateFieldVisibility();
        findViewById(R.id.editHostname).requestFocus();

        KeychainHelper.a(this, (Spinner)findViewById(R.id.spinnerAuth), KeychainHelper.b(serverInfo), new String[]{"password", "sshprivatekey"});
        // The auth label and spinner become invisible and 1 pixel high, so they keep their place
        // in the layout but take almost no space.
        if (AppSettings.a("preventSavingCredentials", false)) {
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
            case R.id.action_save:
                // Positions 0 and 1 need a hostname and a valid port. Each failed check shows an
                // error, consumes the menu event and skips saving.
                if (((Spinner) findViewById(R.id.spinnerConnectionType)).getSelectedItemPosition() < 2) {
                    String hostname = ((EditText) findViewById(R.id.editHostname)).getText().toString();
                    if (hostname.length() == 0) {
                        ((EditText) findViewById(R.id.editHostname)).setError("Hostname is required");
                        ((EditText) findViewById(R.id.editHostname)).requestFocus();
                        return true;
                    }
                    int port = AppUtils.m(a(R.id.editPort));
                    // A parsed port of 0 passes this check, and saveTerminal then keeps the
                    // protocol default.
                    if (port < 0 || port > 65535) {
                        ((EditText) findViewById(R.id.editPort)).setError("Port must be between 1 and 65535");
                        ((EditText) findViewById(R.id.editPort)).requestFocus();
                        return true;
                    }
                    // A private-network hostname with agent position 0 shows a warning instead of
                    // saving; ConnectAnywayListener receives this activity.
                    if (NetworkUtils.b(hostname) && ((Spinner) findViewById(R.id.spinnerAgent)).getSelectedItemPosition() == 0) {
                        a("The address appears to be on a private network, it is recommended to use the Private Network Connector to manage this server", "CONNECT ANYWAYS", "CANCEL", new ConnectAnywayListener(this));
                        return true;
                    }
                    else {
                        saveTerminal();
                        return true;
                    }
                }
                else {
                    if (((EditText)findViewById(R.id.editDisplayName)).getText().toString().length() == 0) {
                        ((EditText)findViewById(R.id.editDisplayName)).setError("Display Name is required");
                        ((EditText)findViewById(R.id.editDisplayName)).requestFocus();
                        return true;
                    }
                }

                // This is reached only for position 2 or above with a display name entered.
                saveTerminal();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        findViewById(R.id.editDisplayName).clearFocus();
        findViewById(R.id.editHostname).clearFocus();
        // Returning false lets the touch continue to other handlers after focus is cleared.
        return false;
    }
}
