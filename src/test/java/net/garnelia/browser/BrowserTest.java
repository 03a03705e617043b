package net.garnelia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Collections;
import java.util.Map;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;
import net.garnelia.stubs.WebPageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Web services, opened in BrowserActivity, whose client fetches every request itself. */
public class BrowserTest extends AppTestBase {
	private WebPageServer site;

	@Before
	public void startSite() throws Exception {
		site = new WebPageServer();
		site.start();
	}

	@After
	public void stopSite() {
		site.stop();
	}

	private static WebResourceRequest request(String method, String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return method; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	private static String read(WebResourceResponse response) throws Exception {
		return new String(response.getData().readAllBytes());
	}

	@Test
	public void addedWebServiceOpensAndTheAppFetchesItsPages() throws Exception {
		logIn();
		AddBrowserActivity add = Robolectric.buildActivity(AddBrowserActivity.class).setup().get();
		((EditText) add.findViewById(R.id.editDisplayName)).setText("Guest book");
		((EditText) add.findViewById(R.id.editHostname)).setText(site.url());
		Spinner agent = add.findViewById(R.id.spinnerAgent);
		waitFor("the networks", () -> agent.getSelectedItem() != null);
		shadowOf(add).clickMenuItem(R.id.action_save);
		Service saved = null;
		for (Service s : ServiceStore.getServices(null))
			if ("Guest book".equals(s.getStringProperty("name"))) saved = s;
		assertEquals(site.url(), saved.getStringProperty("url"));

		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("serverInfo", saved)).setup().get();
		WebView webView = browser.findViewById(R.id.webView);
		assertEquals(site.url(), shadowOf(webView).getLastLoadedUrl());
		TunnelWebViewClient client = (TunnelWebViewClient) shadowOf(webView).getWebViewClient();

		WebResourceResponse page = client.shouldInterceptRequest(webView, request("GET", site.url()));
		assertEquals(200, page.getStatusCode());
		String html = read(page);
		assertTrue(html.contains("<script type=\"text/javascript\" src=\"interceptheader.js\"></script>"));
		// The script itself comes from the app's assets.
		WebResourceResponse script = client.shouldInterceptRequest(webView, request("GET", site.url() + "interceptheader.js"));
		assertTrue(read(script).contains("customSubmit"));

		// A form post: the page script reports the fields, then the app sends them, with the cookie.
		client.interceptor.customSubmit("[{\"name\":\"name\",\"value\":\"Ada & Bob\"}]", "POST", "", site.url() + "sign");
		WebResourceResponse signed = client.shouldInterceptRequest(webView, request("POST", site.url() + "sign"));
		assertEquals(200, signed.getStatusCode());
		assertEquals("Ada & Bob", site.entries.get(0));
		assertTrue(site.requests.get(site.requests.size() - 1).endsWith(site.sessionCookie()));
	}

	@Test
	public void aWebServiceBehindAnAgentIsFetchedThroughItsTunnel() throws Exception {
		relay();
		logIn();
		activateAgent("Lab", "BOX-7");

		Service web = new Service();
		web.setProperty("type", "web");
		web.setProperty("url", site.url());
		web.setProperty("Agent", "Lab");
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("serverInfo", web)).setup().get();
		WebView webView = browser.findViewById(R.id.webView);
		TunnelWebViewClient client = (TunnelWebViewClient) shadowOf(webView).getWebViewClient();

		WebResourceResponse page = client.shouldInterceptRequest(webView, request("GET", site.url()));
		assertEquals(200, page.getStatusCode());
		assertTrue(read(page).contains("Guest Book"));
		assertTrue(relay().connections.contains("Lab " + Uri.parse(site.url()).getHost() + ":" + Uri.parse(site.url()).getPort()));
		// A resource without a host, such as inline image data, is passed on as it is.
		client.onLoadResource(webView, "data:image/png;base64,iVBORw0KGgo=");
	}
}
