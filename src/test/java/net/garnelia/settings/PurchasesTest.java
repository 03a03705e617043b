package net.garnelia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.stubs.PlayBillingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Issue 4: in-app subscriptions through Play Billing (its stand-in owns nothing: unpaid). */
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
}
