/*
 * Passes a checkbox change, with the button and its new checked state, to a login handler or a
 * role-selection handler.
 */
package net.garnelia.sql.sqlserver;

import android.widget.CompoundButton;

public final class SqlCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final int selector;
    public final Object target;


    public SqlCheckedChangeListener(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Selector 0 casts target to SqlSecurityLoginActivity. Otherwise target must be the
        // SqlRole being toggled, not an activity.
        switch (selector) {
            case 0:
                SqlSecurityLoginActivity.onEnforceExpirationChecked((SqlSecurityLoginActivity) target, compoundButton, z);
                break;
            default:
                SqlSecuritySelectRolesActivity.onRoleCheckedChanged((SqlRole) target, compoundButton, z);
                break;
        }
    }
}
