/*
 * Entry screen for the filter lists. Both handlers start DHCPFilterActivity with the same
 * connection and address family and differ only in the allow flag. The fields keep the intent
 * values so they can be passed on unchanged.
 */
package com.lorlara.garnelia.windows.dhcp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.windows.WindowsApi;

public class DHCPFiltersActivity extends BaseActivity {

    private WindowsApi windowsApi;
    /**
     * Defaults to 4 when the "ipv" extra is absent, and is forwarded as given.
     */
    private int ipVersion = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dhcp_filters);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        windowsApi = (WindowsApi) i.getSerializableExtra("windowsAPI");
        ipVersion = i.getIntExtra("ipv", 4);
    }

    public void openAllowFilter(View v)
    {
        Intent i = new Intent(this, DHCPFilterActivity.class);
        i.putExtra("windowsAPI", windowsApi);
        i.putExtra("ipv", ipVersion);
        i.putExtra("allow", true);
        // Both buttons start the list with request code 99.
        startActivityForResult(i, 99);
    }

    public void openDenyFilter(View v)
    {
        Intent i = new Intent(this, DHCPFilterActivity.class);
        i.putExtra("windowsAPI", windowsApi);
        i.putExtra("ipv", ipVersion);
        i.putExtra("allow", false);
        startActivityForResult(i, 99);
    }

}
