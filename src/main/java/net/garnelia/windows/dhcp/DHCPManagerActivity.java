/*
 * Entry screen for Windows DHCP management. onCreate takes the WindowsAPI connection from the
 * intent and probes the server with Get-DhcpServerVersion in the background. The two open methods
 * start DHCPServerActivity with the same connection and an ipv extra of 4 or 6.
 */
package net.garnelia.windows.dhcp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class DHCPManagerActivity extends BaseActivity {
    public final static String DHCP_LOG_TAG = "dhcp";
    private WindowsAPI windowsAPI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dhcp_manager);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");

        refresh();
    }

    public void openServerIPv4(View view)
    {
        Intent intent = new Intent(DHCPManagerActivity.this, DHCPServerActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        intent.putExtra("ipv", 4);
        startActivity(intent);
    }

    public void openServerIPv6(View view)
    {
        Intent intent = new Intent(DHCPManagerActivity.this, DHCPServerActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        intent.putExtra("ipv", 6);
        startActivity(intent);
    }

    /**
     * The command's output is discarded; the check only cares whether it throws. An exception
     * whose text contains "not recognized" gets a message about server and remoting requirements,
     * and any other exception shows the generic error. Both close the screen.
     */
    public void refresh()
    {
        showStatus(getString(R.string.loading), true);
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    windowsAPI.sendPowershellCommand("Get-DhcpServerVersion");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } catch (Exception e) {
                    if (e.toString().indexOf("not recognized") > 0)
                        showMessageAndFinish("Could not manage DHCP server, Windows 2012 or higher is required and Powershell remoting must be enabled.");
                    else
                        showMessageAndFinish(getString(R.string.error, e.getMessage()));
                }
                hideStatus();
            }
        });
    }
}
