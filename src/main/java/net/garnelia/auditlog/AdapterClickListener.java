/*
 * Routes a click on a list row to one of several handlers, chosen by the integer kind given at
 * construction along with the row position, an owning object and an adapter. onClick casts target
 * and adapter to the types that match kind, then passes them on with the position and the clicked
 * view. Kinds 0 to 3 each have their own handler, and any other value goes to the local group
 * member handler.
 */
package net.garnelia.auditlog;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.garnelia.BaseActivity;
import net.garnelia.settings.InAppPurchasesActivity;
import net.garnelia.utils.ItemListActivity;
import net.garnelia.utils.MoveDialog;
import net.garnelia.windows.localusers.NewLocalGroup;

public final class AdapterClickListener implements View.OnClickListener {
	public final int kind;
	public final int position;
	public final Object adapter;
	public final Object target;

	public AdapterClickListener(final Object target, final int position, final Object adapter, final int kind) {
		this.kind = kind;
		this.target = target;
		this.position = position;
		this.adapter = adapter;
	}

	@Override
	public final void onClick(final View view) {
		final int position = this.position;
		final Object adapter = this.adapter;
		switch (kind) {
			case 0:
				LicensingActivity.Adapter.handleClick((LicensingActivity) target, (LicensingActivity.Adapter) adapter, position, view);
				return;
			case 1:
				// For kind 1, target must hold the SKU adapter and adapter the purchases activity,
				// in the argument order of launchPurchaseFlow.
				InAppPurchasesActivity.SkuDetailsAdapter.launchPurchaseFlow((InAppPurchasesActivity.SkuDetailsAdapter) target, position, (InAppPurchasesActivity) adapter, view);
				return;
			case 2:
				ItemListActivity.Adapter.handleItemClick((ItemListActivity) target, (ItemListActivity.Adapter) adapter, position, view);
				return;
			case 3:
				MoveDialog.Adapter.onItemClick((MoveDialog) target, position, (MoveDialog.Adapter) adapter, view);
				return;
			default:
				NewLocalGroup.MemberAdapter.onMemberClick((NewLocalGroup) target, (NewLocalGroup.MemberAdapter) adapter, position, view);
				return;
		}
	}

	/**
	 * Fills the same fields as the first constructor; note that adapter comes before position in
	 * this argument list.
	 */
	public AdapterClickListener(BaseActivity target, RecyclerView.Adapter adapter, int position, int kind) {
		this.kind = kind;
		this.target = target;
		this.adapter = adapter;
		this.position = position;
	}
}
