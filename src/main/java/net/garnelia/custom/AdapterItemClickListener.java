package net.garnelia.custom;

import android.view.View;

import net.garnelia.utils.JsonArrayListAdapter;
import net.garnelia.utils.ObjectArrayListAdapter;

/**
 * Row click listener shared by the list adapters. Selector picks the handler, and target must be
 * the object that case casts to.
 */
public final class AdapterItemClickListener implements View.OnClickListener {
    public final int selector;
    public final Object target;
    public final int position;

    /**
     * Takes the same argument order as ServiceItemClickListener, but its selector numbers map to
     * different handlers. The two classes are not interchangeable.
     */
    public AdapterItemClickListener(int position, int selector, Object target) {
        this.selector = selector;
        this.target = target;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // Only the list adapters in utils create this listener, with selector 4 and 5. The other
        // screens' rows use lambdas, so their former selectors have no handler.
        switch (selector) {
            case 4:
                JsonArrayListAdapter.handleRowClick((JsonArrayListAdapter) target, position, view);
                return;
            // Any other selector falls through to ObjectArrayListAdapter. A wrong selector
            // therefore fails with a ClassCastException instead of being ignored.
            default:
                ObjectArrayListAdapter.onRowTwoLinesClick((ObjectArrayListAdapter) target, position, view);
                return;
        }
    }
}
