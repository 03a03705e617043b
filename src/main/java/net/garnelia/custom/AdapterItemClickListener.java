package net.garnelia.custom;

import android.view.View;

import net.garnelia.monitoring.add.MonitorAddActivity;
import net.garnelia.sql.SqlQueryResultActivity;
import net.garnelia.tools.DNSSettingsActivity;
import net.garnelia.utils.JsonArrayListAdapter;
import net.garnelia.utils.ObjectArrayListAdapter;

/**
 * Row click listener shared by six adapters. Selector picks the handler, and target must be the
 * object that case casts to.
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
        int selector = this.selector;
        int position = this.position;
        Object target = this.target;
        switch (selector) {
            case 0:
                CustomServiceActivity.CustomServiceAdapter.onItemClick((CustomServiceActivity) target, position, view);
                return;
            case 1:
                MonitorAddActivity.NotifyListAdapter.onItemClick((MonitorAddActivity) target, position, view);
                return;
            case 2:
                SqlQueryResultActivity.TableAdapter.onItemClick((SqlQueryResultActivity) target, position, view);
                return;
            case 3:
                DNSSettingsActivity.Adapter.onItemClick((DNSSettingsActivity) target, position, view);
                return;
            case 4:
                JsonArrayListAdapter.onItemClick((JsonArrayListAdapter) target, position, view);
                return;
            // Any selector outside 0 to 4 falls through to ObjectArrayListAdapter. A wrong
            // selector therefore fails with a ClassCastException instead of being ignored.
            default:
                ObjectArrayListAdapter.onItemClick((ObjectArrayListAdapter) target, position, view);
                return;
        }
    }
}
