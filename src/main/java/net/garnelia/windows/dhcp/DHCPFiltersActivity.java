/*
 * Menu screen that hands its server connection and IP version on to DHCPFilterActivity, opening
 * either the Allow or the Deny filter list. The ipv extra falls back to 4 when absent, and the two
 * open methods differ only in the allow flag they set; each takes a View, as Android click
 * handlers do.
 */
package net.garnelia.windows.dhcp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.windows.WindowsAPI;

public class DHCPFiltersActivity extends BaseActivity {

    private WindowsAPI windowsAPI;
    private int ipv=4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dhcp_filters);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
        ipv = intent.getIntExtra("ipv",4);

    }
    /**
     * Launches the list with allow true, so the Allow filters are shown and edited.
     */
    public void openAllowFilter(View view)
    {
        Intent i = new Intent(this, DHCPFilterActivity.class);
        i.putExtra("windowsAPI", windowsAPI);
        i.putExtra("ipv",ipv);
        i.putExtra("allow",true);
        startActivity(i);
    }

    /**
     * Same launch with allow false, so the Deny filters are shown instead.
     */
    public void openDenyFilter(View view)
    {
        Intent i = new Intent(this, DHCPFilterActivity.class);
        i.putExtra("windowsAPI", windowsAPI);
        i.putExtra("ipv",ipv);
        i.putExtra("allow",false);
        startActivity(i);
    }
}
