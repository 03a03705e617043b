/*
 * Shows a Citrix site's name and licensing details from the JSON string passed as the "site"
 * extra. Each of the six keys is copied to its TextView only when present, so a missing key leaves
 * that view with the layout's own text.
 */
package net.garnelia.windows.xenapp

import android.os.Bundle
import android.widget.TextView

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import net.garnelia.BaseActivity
import net.garnelia.R

class XenAppSiteInfoActivity : BaseActivity() {
    lateinit var site: JsonObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_xen_app_site_info)

        // Parsing throws if the extra is missing or is not a JSON object.
        this.site = JsonParser.parseString(intent.getStringExtra("site")).asJsonObject

        if (site.has("Name")) {
            findViewById<TextView>(R.id.textSiteName).text = site.get("Name").asString
        }
        if (site.has("LicenseEdition")) {
            findViewById<TextView>(R.id.textEdition).text = site.get("LicenseEdition").asString
        }
        if (site.has("LicenseModel")) {
            findViewById<TextView>(R.id.textModel).text = site.get("LicenseModel").asString
        }
        if (site.has("LicenseServerName")) {
            findViewById<TextView>(R.id.textServer).text = site.get("LicenseServerName").asString
        }
        if (site.has("LicenseServerPort")) {
            // Gson's asString returns a numeric primitive as its text, so 1234 is shown as "1234".
            findViewById<TextView>(R.id.textServerPort).text = site.get("LicenseServerPort").asString
        }
        if (site.has("LicensingBurnIn")) {
            findViewById<TextView>(R.id.textSaDate).text = site.get("LicensingBurnIn").asString
        }
    }
}
