/*
 * Shows the open-source license page bundled in the app's assets folder in a WebView, and does
 * nothing else.
 */
package net.garnelia.settings;

import android.os.Bundle;
import android.webkit.WebView;

import net.garnelia.BaseActivity;
import net.garnelia.R;

public class OSSLicensesActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_osslicenses);

		WebView web = findViewById(R.id.webView);
		web.loadUrl("file:///android_asset/oss_licenses.html");
	}
}
