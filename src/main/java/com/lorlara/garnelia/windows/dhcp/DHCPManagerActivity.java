/*
 * Hub screen for the DHCP server. On creation it starts LoadServerTask behind a progress
 * indicator. Two buttons open DHCPServerActivity with the same connection object, one with ipv 4
 * and the other with ipv 6.
 */
package com.lorlara.garnelia.windows.dhcp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

public class DHCPManagerActivity extends BaseActivity {
    WindowsApi windowsApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dhcp_manager);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Read once from the intent and passed unchanged to both server screens.
        windowsApi = (WindowsApi) getIntent().getSerializableExtra("windowsAPI");

        loadServer();
    }

    public void loadServer() {
        // Progress is shown before the task is handed to AppUtils.execute.
        showProgress("Loading...", true);
        AppUtils.execute(new LoadServerTask(this));
    }

    public void openServerIPv4(View v) {
        Intent i = new Intent(this, DHCPServerActivity.class);
        i.putExtra("windowsAPI", windowsApi);
        // The address family is fixed per button and is not read from this screen's intent.
        i.putExtra("ipv", 4);
        startActivity(i);
    }

    public void openServerIPv6(View v) {
        Intent i = new Intent(this, DHCPServerActivity.class);
        i.putExtra("windowsAPI", windowsApi);
        i.putExtra("ipv", 6);
        startActivity(i);
    }
}
