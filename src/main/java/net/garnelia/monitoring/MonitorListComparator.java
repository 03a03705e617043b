/*
 * Orders two JsonObject entries through a sort routine chosen by code: 0 uses the monitor list
 * fragment's comparison, and any other code uses the signup scan screen's. The owner must match
 * that routine's type, and both items must be JsonObject.
 */
package net.garnelia.monitoring;

import com.google.gson.JsonObject;

import java.util.Comparator;

import net.garnelia.signup.SignupScanActivity;

public final class MonitorListComparator implements Comparator {
    public final int action;
    public final Object owner;

    public MonitorListComparator(int action, Object owner) {
        this.action = action;
        this.owner = owner;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        int action = this.action;
        Object owner = this.owner;
        switch (action) {
            case 0:
                return MonitorListFragment.compareMonitors((MonitorListFragment) owner, (JsonObject) first, (JsonObject) second);
            default:
                return SignupScanActivity.compareScanResults((SignupScanActivity) owner, (JsonObject) first, (JsonObject) second);
        }
    }
}
