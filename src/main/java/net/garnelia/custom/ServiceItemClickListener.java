package net.garnelia.custom;

import android.view.View;

import net.garnelia.utils.ObjectArrayListAdapter;
import net.garnelia.utils.SelectStringListDialog;

/**
 * Row button listener. Selector 0 runs the CustomServiceAdapter item action, 1 the
 * ObjectArrayListAdapter item action, and anything else the SelectStringListDialog item click.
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
        int selector = this.selector;
        int position = this.position;
        Object target = this.target;
        switch (selector) {
            case 0:
                CustomServiceActivity.CustomServiceAdapter.onItemActionClick((CustomServiceActivity) target, position, view);
                return;
            case 1:
                ObjectArrayListAdapter.onItemActionClick((ObjectArrayListAdapter) target, position, view);
                return;
            default:
                SelectStringListDialog.Adapter.onItemClick((SelectStringListDialog) target, position, view);
                return;
        }
    }
}
