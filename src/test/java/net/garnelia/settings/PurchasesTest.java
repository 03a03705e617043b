package net.garnelia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.stubs.PlayBillingService;
import net.garnelia.utils.LocalSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** In-app subscriptions through Play Billing (its stand-in owns nothing: unpaid). */
public class PurchasesTest extends AppTestBase {
	private PlayBillingService play;

	@Before
	public void installPlay() {
		play = new PlayBillingService();
		play.install(RuntimeEnvironment.getApplication());
	}

	@Test
	public void subscriptionsAreListedByPriceAndNothingIsOwned() {
		logIn();
		int posted = api.purchases.size();
		InAppPurchasesActivity screen = Robolectric.buildActivity(InAppPurchasesActivity.class).setup().get();
		RecyclerView list = screen.findViewById(R.id.recyclerView);
		waitFor("the subscriptions", () -> list.getAdapter().getItemCount() == 4);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		assertEquals("Basic ", ((TextView) list.getChildAt(0).findViewById(R.id.textTitle)).getText().toString());
		assertEquals("$39.99", ((Button) list.getChildAt(3).findViewById(R.id.buttonPurchase)).getText().toString());
		// The owned subscriptions were asked for; there are none, so nothing reaches the API.
		waitFor("the purchase query", () -> play.calls.contains(11) || play.calls.contains(4));
		assertEquals(posted, api.purchases.size());
	}

	@Test
	public void anOwnedSubscriptionIsSentToTheApi() {
		logIn();
		play.addPurchase("garnelia_pro_monthly");
		Robolectric.buildActivity(InAppPurchasesActivity.class).setup();
		waitFor("the purchase to reach the API", () -> api.purchases.toString().contains("garnelia_pro_monthly"));
		assertTrue(api.purchases.toString().contains(play.purchases.get(0).replaceAll(".*\"purchaseToken\":\"([^\"]*)\".*", "$1")));
	}

	@Test
	public void restoreTakesTheSubscriptionFromTheServer() {
		logIn();
		net.garnelia.MainActivity main = Robolectric.buildActivity(net.garnelia.MainActivity.class).setup().get();
		waitForDialog("Your subscription has expired");
		((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
		waitFor("the settings tab", () -> main.findViewById(R.id.buttonRestore) != null);
		// A later expiry held on the device is kept, and both dates are told.
		LocalSettings.setDate("expiry", new java.util.Date(System.currentTimeMillis() + 86400000L));
		main.findViewById(R.id.buttonRestore).performClick();
		waitForDialog("is older than your current expiry");

		// Otherwise the server's date is taken: the stand-in's customer has expired.
		LocalSettings.setDate("expiry", new java.util.Date(0));
		main.findViewById(R.id.buttonRestore).performClick();
		waitForDialog("Your subscription expired on");
		waitFor("the date shown", () -> ((TextView) main.findViewById(R.id.textExpiry)).getText().length() > 0);
		assertTrue(LocalSettings.getDate("expiry", null).getTime() > 0);
		assertEquals(0, LocalSettings.getInt("tier", -1));
	}
}
