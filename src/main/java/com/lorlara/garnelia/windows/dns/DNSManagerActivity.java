/*
 * Shows a choice between forward and reverse lookup zones for a DNS server. onCreate takes the
 * "windowsAPI" extra and calls loadOverview, which shows a progress message and runs a
 * ManagerLoadTask given this activity. The two open methods start DNSZonesActivity with the same
 * API object and differ only in the "reverse" flag they pass.
 */
package com.lorlara.garnelia.windows.dns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

/**
 * Asks the user if they would like to manage Forward or Reverse Lookup Zones
 */
public class DNSManagerActivity extends BaseActivity {

    WindowsApi windowsApi;

    public void loadOverview() {
        showProgress("Loading...", true);
        AppUtils.execute(new ManagerLoadTask(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dnsmanager);

        Intent i = getIntent();
        windowsApi = (WindowsApi) i.getSerializableExtra("windowsAPI");

        loadOverview();
    }

    public void openForwardZones(View v) {
        Intent i = new Intent(this, DNSZonesActivity.class);
        i.putExtra("windowsAPI", windowsApi);
        i.putExtra("reverse", false);
        startActivity(i);
    }

    public void openReverseZones(View v) {
        Intent i = new Intent(this, DNSZonesActivity.class);
        i.putExtra("windowsAPI", windowsApi);
        i.putExtra("reverse", true);
        startActivity(i);
    }
}
