/*
 * Forwards two callbacks to static code: the billing result with its purchases list goes to
 * MainActivity$6.acknowledgePurchases, and tab setup for a TabLayoutMediator goes to
 * MainActivity.configureTab.
 */
package net.garnelia;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;

public final class MainActivityCallbacks implements s1.e_2, TabLayoutMediator.TabConfigurationStrategy
{
	@Override
	public final void a(com.android.billingclient.api.c result, List purchases)
	{
		MainActivity$6.acknowledgePurchases(result, purchases);
	}

	@Override
	public final void onConfigureTab(TabLayout.Tab tab, int position)
	{
		MainActivity.configureTab(tab, position);
	}
}
