/*
 * Sends a popup menu selection to the power menu handler (type 0) or to the terminal paste handler
 * (any other type), casting the stored target to match.
 */
package net.garnelia.scale.vms;

import android.view.MenuItem;
import android.widget.PopupMenu;

import net.garnelia.terminal.TerminalActivity;

public final class ScaleVmMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final int type;
    public final Object target;

    public ScaleVmMenuItemListener(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int type = this.type;
        Object obj = this.target;
        switch (type) {
            case 0:
                // The handler's boolean goes back to PopupMenu as whether the item click was
                // handled.
                return ScaleVMPowerMenu.handleMenuItemClick((ScaleVMPowerMenu) obj, menuItem);
            default:
                return TerminalActivity.handlePasteMenuItem((TerminalActivity) obj, menuItem);
        }
    }
}
