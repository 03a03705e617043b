package net.garnelia.custom;

import android.view.View;

import net.garnelia.utils.ObjectArrayListAdapter;

/**
 * Row listener for ObjectArrayListAdapter's one-line rows.
 */
public final class ServiceItemClickListener implements View.OnClickListener {
    public final int selector;
    public final Object target;
    public final int position;

    /**
     * Position comes first in the arguments. Target must be the type that the selector's case
     * casts to.
     */
    public ServiceItemClickListener(int position, int selector, Object target) {
        this.selector = selector;
        this.target = target;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // Only ObjectArrayListAdapter creates this listener, with selector 1; the custom service
        // rows and SelectStringListDialog use lambdas.
        ObjectArrayListAdapter.onRowOneLineClick((ObjectArrayListAdapter) target, position, view);
    }
}
