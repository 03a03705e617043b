// Stands for Google Play's billing service (the "com.android.vending" IInAppBillingService the Play Billing Library binds to): it offers the app's subscriptions and owns no purchase unless a test adds one.
package net.garnelia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Answers the billing AIDL calls the library makes (transaction codes of IInAppBillingService):
 * isBillingSupported (1, 10), getSkuDetails (2, 901), getPurchases (4, 11) and getPurchaseHistory
 * (9). Every other call (buying, consuming) answers BILLING_UNAVAILABLE. install() registers it with Robolectric as the
 * Play Store's service.
 */
public class PlayBillingService extends Binder {
	private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
	private static final int OK = 0, BILLING_UNAVAILABLE = 3;

	/** Subscriptions on offer: SKU, title, price in micros (USD). */
	public final String[][] skus = {
			{ "garnelia_monthly", "Basic (GarneLia)", "4990000" },
			{ "garnelia_std_monthly", "Standard (GarneLia)", "9990000" },
			{ "garnelia_pro_monthly", "Professional (GarneLia)", "19990000" },
			{ "garnelia_enterprise_monthly", "Enterprise (GarneLia)", "39990000" } };
	/** Purchase JSON of what the account owns; empty: unpaid. */
	public final ArrayList<String> purchases = new ArrayList<>();
	public final ArrayList<Integer> calls = new ArrayList<>();

	/** Makes the device's Play Store answer with this service. */
	public void install(Application application) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.serviceInfo = new ServiceInfo();
		resolveInfo.serviceInfo.packageName = "com.android.vending";
		resolveInfo.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name), this);
	}

	/** A paid subscription (only tests that need a paid tier call this). */
	public void addPurchase(String sku) {
		JsonObject purchase = new JsonObject();
		purchase.addProperty("orderId", "GPA." + UUID.randomUUID());
		purchase.addProperty("packageName", "net.garnelia");
		purchase.addProperty("productId", sku);
		purchase.addProperty("purchaseTime", System.currentTimeMillis());
		purchase.addProperty("purchaseState", 0);
		purchase.addProperty("purchaseToken", UUID.randomUUID().toString());
		purchase.addProperty("acknowledged", false);
		purchases.add(purchase.toString());
	}

	private static Bundle readBundle(Parcel data) {
		return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
	}

	private static void writeBundle(Parcel reply, Bundle bundle) {
		reply.writeNoException();
		reply.writeInt(1);
		bundle.writeToParcel(reply, 0);
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		if (code == INTERFACE_TRANSACTION) {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		data.enforceInterface(DESCRIPTOR);
		synchronized (this) {
			calls.add(code);
		}
		data.readInt(); // API version
		data.readString(); // package
		String type = data.readString();
		switch (code) {
			case 1:
			case 10:
				reply.writeNoException();
				reply.writeInt(OK);
				return true;
			case 3:
			case 5:
				// Calls answered with a plain code (consuming, for one) are not offered here.
				reply.writeNoException();
				reply.writeInt(BILLING_UNAVAILABLE);
				return true;
			case 2:
			case 901: {
				Bundle request = readBundle(data);
				ArrayList<String> wanted = request.getStringArrayList("ITEM_ID_LIST");
				ArrayList<String> details = new ArrayList<>();
				for (String[] sku : skus) {
					if (!"subs".equals(type) || !wanted.contains(sku[0])) continue;
					JsonObject json = new JsonObject();
					json.addProperty("productId", sku[0]);
					json.addProperty("type", "subs");
					json.addProperty("title", sku[1]);
					json.addProperty("description", sku[1].substring(0, sku[1].indexOf(' ')) + " tier, billed monthly");
					json.addProperty("price", String.format("$%.2f", Long.parseLong(sku[2]) / 1e6));
					json.addProperty("price_amount_micros", Long.parseLong(sku[2]));
					json.addProperty("price_currency_code", "USD");
					json.addProperty("subscriptionPeriod", "P1M");
					json.addProperty("skuDetailsToken", UUID.randomUUID().toString());
					details.add(json.toString());
				}
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", OK);
				result.putStringArrayList("DETAILS_LIST", details);
				writeBundle(reply, result);
				return true;
			}
			case 4:
			case 9:
			case 11: {
				ArrayList<String> items = new ArrayList<>(), data2 = new ArrayList<>(), signatures = new ArrayList<>();
				if ("subs".equals(type)) {
					synchronized (this) {
						for (String purchase : purchases) {
							items.add(com.google.gson.JsonParser.parseString(purchase).getAsJsonObject().get("productId").getAsString());
							data2.add(purchase);
							signatures.add("");
						}
					}
				}
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", OK);
				result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
				result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data2);
				result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				writeBundle(reply, result);
				return true;
			}
			default: {
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
				writeBundle(reply, result);
				return true;
			}
		}
	}
}
