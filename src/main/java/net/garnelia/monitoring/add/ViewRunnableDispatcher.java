/*
 * Packs an activity, a payload and a view so a callback can run later as a Runnable. Kind 0 saves
 * the Windows group screen from an EditText payload and a Spinner view; any other kind opens the
 * virtual machine host chooser with an AtomicReference payload. Activity, payload and view must
 * have the types that kind casts to, or run throws ClassCastException.
 */
package net.garnelia.monitoring.add;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.concurrent.atomic.AtomicReference;

import net.garnelia.BaseActivity;
import net.garnelia.vmware.VirtualMachineActivity;

/** Runs the activity callback selected by {@code kind} with a payload and a view. */
public final class ViewRunnableDispatcher implements Runnable {
    public final int kind;
    public final BaseActivity activity;
    public final Object payload;
    public final View view;
    public ViewRunnableDispatcher(BaseActivity activity, Object payload, View view, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
        this.view = view;
    }
    @Override public final void run() {
        switch (kind) {
            case 0: MonitorAddWindowsGroupActivity.saveFromViews((MonitorAddWindowsGroupActivity)activity, (EditText)payload, (Spinner)view); break;
            default: VirtualMachineActivity.showHostChooser((VirtualMachineActivity)activity, (AtomicReference)payload, view); break;
        }
    }
}
