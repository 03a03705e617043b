/*
 * Shows a stored Service's web address in a WebView served by a TunnelWebViewClient, which is
 * given this activity and the Service's Agent name. A page that opens a new window gets a fresh
 * WebView stacked over the current one. onCreateWindow pushes the current view and swaps in a
 * newly configured one, and onCloseWindow pops back to it. The action bar shows back, forward and
 * either refresh or stop, depending on WebView state and the loading flag. finish detaches the
 * view and clears its history and cache.
 */
package net.garnelia.browser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;

import java.util.LinkedList;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;

public class BrowserActivity extends BaseActivity {
	private Service serverInfo;
	/**
	 * The view on screen; it is reassigned when a popup opens or closes, so menu actions and
	 * finish act on the top window.
	 */
	private WebView webView;
	private final LinkedList<WebView> webViewWindows = new LinkedList<>();
	/**
	 * True shows stop and false shows refresh in the menu; invalidateOptionsMenu must follow any
	 * change so the menu is rebuilt.
	 */
	public boolean loading = false;

	/**
	 * Configures whatever view webView points at, so it must run after each reassignment. Each
	 * call creates its own TunnelWebViewClient and exposes its interceptor to page scripts as the
	 * JavaScript object interception.
	 */
	private void configureWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		webView.setScrollbarFadingEnabled(false);
		final TunnelWebViewClient pac = new TunnelWebViewClient();
		pac.activity = BrowserActivity.this;
		pac.agentName = serverInfo.getStringProperty("Agent", null);
		webView.setWebViewClient(pac);
		webView.addJavascriptInterface(pac.interceptor, "interception");
		webView.setWebChromeClient(new WebChromeClient() {
			public void onReceivedTitle(WebView view, String title) {
				setTitle(title);
				super.onReceivedTitle(view, title);
			}

			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
				ITmanUtils.log("onCreateWindow");
				final ViewGroup layout = findViewById(R.id.relativeLayout);
				// The current view is kept on the stack and only taken out of the layout, so
				// closing the popup can restore it with its page intact.
				webViewWindows.push(webView);
				layout.removeView(webView);
				webView = new WebView(BrowserActivity.this);
				final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				// Each rule pins the view to that parent edge.
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
				webView.setLayoutParams(layoutParams);
				layout.addView(webView);
				configureWebView();
				((WebView.WebViewTransport)resultMsg.obj).setWebView(webView);
				resultMsg.sendToTarget();
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				System.out.println("Console: " + consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}

			@Override
			public void onCloseWindow(WebView window) {
				ITmanUtils.log("onCloseWindow " + window);
				final ViewGroup layout = findViewById(R.id.relativeLayout);
				layout.removeView(window);
				if (webViewWindows.size() > 0) {
					webView = webViewWindows.pop();
					layout.addView(webView);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		final Intent intent = getIntent();
		CookieManager.getInstance().setAcceptCookie(true);
		// All stored cookies are removed before loading, so each visit starts with an empty cookie
		// jar.
		CookieManager.getInstance().removeAllCookies(null);
		serverInfo = (Service) intent.getSerializableExtra("serverInfo");
		setupActionBar();
		setTitle("Loading...");

		webView = (WebView) findViewById(R.id.webView);
		configureWebView();
		String url = serverInfo.getStringProperty("url", serverInfo.getStringProperty("hostname", "www.google.com"));
		if (!url.startsWith("http"))
			url = "http://" + url;
		webView.loadUrl(url);
		AuditLog.logAction("Opened Browser", url, "Browser", serverInfo);

		runOnUiThreadAfterDelay(2 * 1000, new Runnable() {
			@Override
			public void run() {
				ITmanUtils.ensureSubscribed(true);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_browser, menu);

		// Only one of refresh and stop stays: stop while loading, refresh otherwise.
		menu.removeItem(loading ? R.id.action_refresh : R.id.action_stop);

		if (!webView.canGoBack())
			menu.removeItem(R.id.action_back);
		if (!webView.canGoForward())
			menu.removeItem(R.id.action_forward);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_back:
				webView.goBack();
				return true;
			case R.id.action_forward:
				webView.goForward();
				return true;
			case R.id.action_refresh:
				webView.reload();
				return true;
			case R.id.action_stop:
				loading = false;
				webView.stopLoading();
				invalidateOptionsMenu();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public String promptAuthentication() {
		// The first array element holds the entered credentials as a JsonObject; when it is null,
		// no header is produced.
		final JsonObject loginInfo = (JsonObject) Keychain.showLoginAsync(this, "Authentication Required", new String[]{"password"}, new String[0], null)[0];
		if (loginInfo == null)
			return null;
		final String login = (loginInfo.has("login") && !loginInfo.get("login").isJsonNull()) ? loginInfo.get("login").getAsString() : "";
		final String password = (loginInfo.has("password") && !loginInfo.get("password").isJsonNull()) ? loginInfo.get("password").getAsString() : "";
		final String result = login + ":" + password;
		// Builds an HTTP Basic value: login admin with password pw gives admin:pw and returns
		// Basic YWRtaW46cHc=. A missing field becomes an empty string.
		return "Basic " + Base64.encodeToString(result.getBytes(), Base64.NO_WRAP).trim();
	}

	@Override
	public void finish() {
		super.finish();
		System.out.println("BrowserActivity finish");
		// After super.finish, the view is detached from its client and emptied of history and
		// cached files, including those on disk.
		webView.setWebViewClient(null);
		webView.stopLoading();
		webView.clearHistory();
		webView.clearCache(true);
	}
}
