/*
 * A hub screen for one DHCP scope. It reads the API object, IP version and scope JSON from the
 * intent, then each open method takes the clicked View and starts the address pool, leases,
 * reservations or scope options screen with the same three extras. The scope is passed on as its
 * JSON text, which the receiving screens parse again.
 */
package net.garnelia.windows.dhcp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.windows.WindowsAPI;

public class DHCPScopeActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    private int ipv = 4;
    private JsonObject scope;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dhcp_scope);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
        ipv = intent.getIntExtra("ipv", 4);
        // Kept as a parsed JsonObject for the title and turned back into text with toString for
        // each child screen.
        scope = (JsonObject) JsonParser.parseString(intent.getStringExtra("scope"));
        setTitle("Scope - " + scope.get("Name").getAsString());

        // The address pool entry is hidden for IPv6 scopes, so it is offered only for IPv4.
        if (ipv == 6) findViewById(R.id.buttonAddressPool).setVisibility(View.GONE);
    }

    public void openAddressPool(View view) {
        Intent intent = new Intent(this, DHCPAddressPoolActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        intent.putExtra("ipv", ipv);
        intent.putExtra("scope", scope.toString());
        startActivity(intent);
    }

    public void openLeases(View view) {
        Intent intent = new Intent(this, DHCPLeasesActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        intent.putExtra("ipv", ipv);
        intent.putExtra("scope", scope.toString());
        startActivity(intent);
    }

    public void openReservations(View view) {
        Intent intent = new Intent(this, DHCPReservationsActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        intent.putExtra("ipv", ipv);
        intent.putExtra("scope", scope.toString());
        startActivity(intent);
    }

    public void openScopeOptions(View view) {
        Intent intent = new Intent(this, DHCPOptionsActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        intent.putExtra("ipv", ipv);
        intent.putExtra("scope", scope.toString());
        startActivity(intent);
    }
}
