/*
 * Shares one touch listener class between two screens: kind 0 sends the event to the SNMP screen's
 * interface spinner handler, any other kind to the terminal's touch-position recorder. The
 * handler's result is returned as the consumed flag, and the activity must match the kind or the
 * cast throws.
 */
package net.garnelia.monitoring.add;

import android.view.MotionEvent;
import android.view.View;

import net.garnelia.BaseActivity;
import net.garnelia.terminal.TerminalActivity;

/** Forwards touch events to the activity handler selected by {@code kind}. */
public final class TouchDispatcher implements View.OnTouchListener {
    public final int kind;
    public final BaseActivity activity;
    public TouchDispatcher(BaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override public final boolean onTouch(View v, MotionEvent me) {
        switch (kind) {
            case 0: return MonitorAddSNMPActivity.onInterfaceSpinnerTouch((MonitorAddSNMPActivity)activity, v, me);
            default: return TerminalActivity.recordTouchPosition((TerminalActivity)activity, v, me);
        }
    }
}
