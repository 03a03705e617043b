/*
 * Shows the entry points for one DHCP scope and opens the matching detail screen for each button.
 * onCreate reads the caller's extras: the "windowsAPI" object, the "ipv" version (4 when absent)
 * and the scope as a JSON string. Each open method passes those same three values on to its target
 * activity. The scope is parsed once into a JsonObject and turned back into text with toString
 * whenever it is passed on.
 */
package com.lorlara.garnelia.windows.dhcp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.windows.WindowsApi;

/**
 * Displays icons for all scope functions of a DHCP scope (Address Pool, Leases, Reservations, etc.)
 */
public class DHCPScopeActivity extends BaseActivity {

    private JsonObject scope;
    private WindowsApi windowsApi;
    private int ipVersion = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dhcp_scope);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent i = getIntent();
        windowsApi = (WindowsApi) i.getSerializableExtra("windowsAPI");
        ipVersion = i.getIntExtra("ipv", 4);

        JsonParser parser = new JsonParser();
        // The "scope" extra must hold a JSON object with a string "Name" member, since it is cast
        // to JsonObject here and read for the title below.
        scope = (JsonObject) parser.parse(i.getStringExtra("scope"));
        setTitle("Scope - " + scope.get("Name").getAsString());
        if (ipVersion == 6) { // IPv6 doesn't have an address pool
            findViewById(R.id.buttonAddressPool).setVisibility(View.GONE);
        }
    }

    public void openAddressPool(View v) {
        Intent i = new Intent(this, DHCPAddressPoolActivity.class);
        i.putExtra("windowsAPI", windowsApi);
        i.putExtra("ipv", ipVersion);
        i.putExtra("scope", scope.toString());
        // All four screens here are started with the same request code 99, so a returned result
        // cannot be told apart by its code alone.
        startActivityForResult(i, 99);
    }

    public void openLeases(View v) {
        Intent i = new Intent(this, DHCPLeasesActivity.class);
        i.putExtra("windowsAPI", windowsApi);
        i.putExtra("ipv", ipVersion);
        i.putExtra("scope", scope.toString());
        startActivityForResult(i, 99);
    }

    public void openReservations(View v) {
        Intent i = new Intent(this, DHCPReservationsActivity.class);
        i.putExtra("windowsAPI", windowsApi);
        i.putExtra("ipv", ipVersion);
        i.putExtra("scope", scope.toString());
        startActivityForResult(i, 99);
    }

    public void openScopeOptions(View v) {
        Intent i = new Intent(this, DHCPOptionsActivity.class);
        i.putExtra("windowsAPI", windowsApi);
        i.putExtra("ipv", ipVersion);
        i.putExtra("scope", scope.toString());
        startActivityForResult(i, 99);
    }
}
