/*
 * Holds a target and two values as plain Objects. When run, it casts them for one of two
 * SignupScan callbacks chosen by the selector.
 */
package net.garnelia.signup;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.google.gson.JsonObject;

public final class SignupScanCallbackRunnable implements Runnable {

    public final int selector;
    public final Object target;
    public final Object value;
    public final Object extra;


    public SignupScanCallbackRunnable(Object target, Object value, Object extra, int selector) {
        this.selector = selector;
        this.target = target;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // The casts are checked only at run time. With selector 0, target must be a
        // SignupScanActivity$5, value an NsdManager and extra an NsdServiceInfo. Otherwise target
        // must be a SignupScanActivity, value a String and extra a JsonObject. A mismatch throws
        // ClassCastException.
        switch (selector) {
            case 0:
                SignupScanActivity$5.invokeResolveRetry((SignupScanActivity$5) target, (NsdManager) value, (NsdServiceInfo) extra);
                break;
            default:
                SignupScanActivity.invokeAddHostnames((SignupScanActivity) target, (String) value, (JsonObject) extra);
                break;
        }
    }
}
