/*
 * Main screen for one XenApp site. It takes a WindowsAPI from the launching intent and fetches the
 * broker site record in the background, then sets the screen title from its Name. Each button
 * opens a sub-screen: four of them pass on the same WindowsAPI under the "windowsAPI" key, and the
 * site-info screen gets the site as a JSON string. The site field stays null until refresh has
 * stored the first result, so any code that reads it must allow for the empty state.
 */
package net.garnelia.windows.xenapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class XenAppActivity extends BaseActivity {

    private WindowsAPI windowsAPI;
    /**
     * Holds the first Get-BrokerSite record. It is null until the background fetch succeeds and is
     * never cleared afterwards.
     */
    private JsonObject site;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_xen_app);

        windowsAPI = (WindowsAPI) getIntent().getSerializableExtra("windowsAPI");

        showStatus("Connecting...");
        refresh();

    }

    public void openApplications(View view) {
        Intent i = new Intent(this, XenAppApplicationsActivity.class);
        i.putExtra("windowsAPI", windowsAPI);
        startActivity(i);
    }

    public void openDeliveryGroups(View view) {
        Intent i = new Intent(this, XenAppDeliveryGroupsActivity.class);
        i.putExtra("windowsAPI", windowsAPI);
        startActivity(i);
    }

    public void openMachineCatalogs(View view) {
        Intent i = new Intent(this, XenAppMachineCatalogsActivity.class);
        i.putExtra("windowsAPI", windowsAPI);
        startActivity(i);
    }

    public void openSessions(View view) {
        Intent i = new Intent(this, XenAppSessionsActivity.class);
        i.putExtra("windowsAPI", windowsAPI);
        startActivity(i);
    }

    /**
     * Does nothing until refresh has filled site, so a tap made while the screen is still
     * connecting is ignored rather than opening an empty info screen.
     */
    public void openSiteInformation(View view) {
        if (site == null) {
            return;
        }
        Intent i = new Intent(this, XenAppSiteInfoActivity.class);
        // The site goes across as its JSON text because only the string form is put in the extra.
        i.putExtra("site", site.toString());
        startActivity(i);
    }

    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Despite the variable name, this holds the Get-BrokerSite result. Only its
                    // first element is used, and an empty array makes get(0) throw, which lands in
                    // the catch below.
                    JsonArray deliveryGroups = windowsAPI.sendPowershellCommandRaw("Get-BrokerSite", "Citrix.Broker.Admin.V2", null);

                    site = deliveryGroups.get(0).getAsJsonObject();

                    System.out.println("Etry " + site.toString());

                    hideStatus();
                    // setTitle touches the window, so updateUI is posted to the UI thread. By then
                    // site has already been assigned on this background thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUI();

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed command or an empty result closes this hub screen with the error
                    // instead of leaving it without a site.
                    showMessageAndFinish(e);
                }
            }
        });
    }

    public void updateUI() {
        setTitle(site.get("Name").getAsString());

    }

}
