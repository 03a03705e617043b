/*
 * Routes a row click by type. Type 0 goes to EmailAddressesAdapter.invokeEmailClick, and any other
 * value goes to QueuesAdapter.onRowClick.
 */
package net.garnelia.windows.exchange;

import android.view.View;
import android.widget.BaseAdapter;

public final class RowClickListener implements View.OnClickListener {
    public final int type;
    public final BaseAdapter adapter;
    public final int position;

    public RowClickListener(BaseAdapter adapter, int position, int type) {
        this.type = type;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        int position = this.position;
        BaseAdapter adapter = this.adapter;
        // Each branch casts the stored adapter, so the type must match the adapter's class or a
        // ClassCastException is thrown.
        switch (this.type) {
            case 0 -> ExchangeGroupActivity.EmailAddressesAdapter.invokeEmailClick((ExchangeGroupActivity.EmailAddressesAdapter) adapter, position, view);
            default -> ((ExchangeQueuesActivity.QueuesAdapter) adapter).onRowClick(position, view);
        }
    }
}
