package net.garnelia.custom;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Switch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;
import net.garnelia.utils.ITmanUtils;

/**
 * Adds a Google Workspace or Office 365 service ("serviceType" google or office365), or signs an
 * existing one ("serverInfo") in again. The sign-in page of the service's API (its "url", else the
 * built-in one) opens in a WebView; its redirect carries a code, which the API's "token/" turns
 * into the access and refresh tokens CustomServiceActivity sends. Finishes with the saved service
 * under "serverInfo" and result 1 after a sign-in again, RESULT_OK after an add.
 */
public class AddOAuthActivity extends BaseActivity {
	private Service folder;
	private Service editServerInfo;
	private String serviceType;
	private String baseURL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_oauth);
		Intent intent = getIntent();
		folder = (Service) intent.getSerializableExtra("folder");
		editServerInfo = (Service) intent.getSerializableExtra(getString(R.string.server_info));
		serviceType = editServerInfo != null ? editServerInfo.getStringProperty("type") : intent.getStringExtra("serviceType");
		if (editServerInfo != null) {
			((EditText) findViewById(R.id.editDisplayName)).setText(editServerInfo.getStringProperty("name"));
			((EditText) findViewById(R.id.editHostname)).setText(editServerInfo.getStringProperty("url"));
			((Switch) findViewById(R.id.switchShared)).setChecked(editServerInfo.getBooleanProperty("shared", false));
		}
		setTitle(isGoogle() ? "Google Workspace" : "Office 365");
	}

	private boolean isGoogle() {
		return "google".equalsIgnoreCase(serviceType);
	}

	/** Where the provider sends the browser back to; the same address CustomServiceActivity names when refreshing. */
	private String redirectURL() {
		return isGoogle() ? "https://portal.example/oauth/ga/" : "https://portal.example/oauth/microsoft/";
	}

	/** The service's own "url" wins; otherwise the built-in API, production or staging by install source. */
	private String serviceURL() {
		String url = getViewText(R.id.editHostname).trim();
		if (url.length() > 0) return url;
		boolean fromStore = ITmanUtils.wasInstalledFromGooglePlayStore();
		if (isGoogle()) return fromStore ? "https://google-admin.example/" : "https://google-admin-staging.example/";
		return fromStore ? "https://azure.example/office/" : "https://azure-staging.example/office/";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_server_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			signIn();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Opens the provider's sign-in page; onRedirect takes over when it sends the browser back. */
	public void signIn() {
		try {
			baseURL = serviceURL();
			if (!baseURL.endsWith("/")) baseURL = baseURL + "/";
			String signInURL = new URL(new URL(baseURL), "authorize/?redirect_uri=" + URLEncoder.encode(redirectURL(), "UTF-8")).toString();
			WebView webView = findViewById(R.id.webView);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					return onRedirect(request.getUrl());
				}
			});
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(signInURL);
		} catch (Exception e) {
			showMessage(getString(R.string.error, e.getMessage()));
		}
	}

	/** True (handled) when uri is the redirect; its "code" or "error" ends the sign-in. */
	boolean onRedirect(Uri uri) {
		if (!uri.toString().startsWith(redirectURL())) return false;
		final String code = uri.getQueryParameter("code");
		if (code == null) {
			showMessageAndFinish(getString(R.string.error, uri.getQueryParameter("error")));
			return true;
		}
		showStatus(getString(R.string.saving));
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				saveTokens(code);
			}
		});
		return true;
	}

	private void saveTokens(String code) {
		try {
			HttpURLConnection connection = ITmanUtils.createHTTPConnection(new URL(new URL(baseURL),
					"token/?code=" + URLEncoder.encode(code, "UTF-8") + "&redirect_uri=" + URLEncoder.encode(redirectURL(), "UTF-8")).toString(), false);
			ITmanUtils.log(connection);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				showMessageAndFinish(getString(R.string.error, connection.getResponseCode() + " " + ITmanUtils.readStreamFully(connection.getErrorStream())));
				return;
			}
			JsonObject json = JsonParser.parseString(ITmanUtils.readStreamFully(connection.getInputStream())).getAsJsonObject();

			Service si = editServerInfo;
			if (si == null) si = new Service(folder);
			si.setProperty("type", isGoogle() ? "google" : "office365");
			String displayName = getViewText(R.id.editDisplayName);
			si.setProperty("name", displayName.length() > 0 ? displayName : null);
			String url = getViewText(R.id.editHostname).trim();
			si.setProperty("url", url.length() > 0 ? url : null);
			si.setProperty("shared", ((Switch) findViewById(R.id.switchShared)).isChecked());
			si.setProperty("access_token", json.get("access_token").getAsString());
			si.setProperty("refresh_token", json.get("refresh_token").getAsString());
			if (json.has("login")) si.setProperty("login", json.get("login").getAsString());
			ServiceStore.save(si);
			AuditLog.logAction("Saved", displayName, isGoogle() ? "Google" : "Office 365", si);

			hideStatus();
			// a sign-in again (CustomServiceActivity.forceReAuth) waits for 1, the add screen for RESULT_OK
			setResult(editServerInfo != null ? 1 : RESULT_OK, new Intent().putExtra(getString(R.string.server_info), si));
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			showMessageAndFinish(getString(R.string.error, e.getMessage()));
		}
	}
}
