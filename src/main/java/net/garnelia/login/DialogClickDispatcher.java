package net.garnelia.login;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import net.garnelia.monitoring.MonitorListFragment;
import net.garnelia.scale.controlcenter.ScaleUserActivity;
import net.garnelia.scale.vms.ScaleVmDialog;
import net.garnelia.vmware.AlarmsActivity;
import net.garnelia.vmware.DatastoreActivity;
import net.garnelia.windows.WindowsSessionsActivity;

import org.jdom2.Element;

// Routes a dialog click to the handler chosen by selector.
public final class DialogClickDispatcher implements DialogInterface.OnClickListener {
    /**
     * Each case casts target and extra to fixed types, so the objects passed must match the
     * selector. A mismatch throws ClassCastException on click.
     */
    public final int selector;
    public final Object target;
    public final Object extra;

    public DialogClickDispatcher(Object target, Object extra, int selector) {
        this.selector = selector;
        this.target = target;
        this.extra = extra;
    }

    /**
     * Sets selector 6. The activity is stored in extra and the EditText in target, which is the
     * order that case 6 casts them.
     */
    public DialogClickDispatcher(DatastoreActivity datastoreActivity, EditText editText) {
        this.selector = 6;
        this.extra = datastoreActivity;
        this.target = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.selector) {
            case 0:
                LoginActivity.onSendEmailClicked((EditText) this.target, (LoginActivity) this.extra, dialog, which);
                return;
            case 1:
                MonitorListFragment.onMonitorDialogClick((MonitorListFragment) this.target, (JsonObject) this.extra, dialog, which);
                return;
            case 2:
                ScaleUserActivity.onUserDialogClick((View) this.target, (ScaleUserActivity) this.extra, dialog, which);
                return;
            case 3:
                ScaleVmDialog.confirmMove((ScaleVmDialog) this.target, (Spinner) this.extra, dialog, which);
                return;
            case 4:
                ScaleVmDialog.onCreateSnapshotConfirmed((EditText) this.target, (ScaleVmDialog) this.extra, dialog, which);
                return;
            case 5:
                AlarmsActivity.resetAlarmClick((AlarmsActivity) this.target, (Element) this.extra, dialog, which);
                return;
            case 6:
                DatastoreActivity.onTextInputDialogClick((DatastoreActivity) this.extra, (EditText) this.target, dialog, which);
                return;
            // Any selector other than 0 to 6 ends here. In that case target must be a
            // WindowsSessionsActivity and extra a WindowsSession.
            default:
                WindowsSessionsActivity.onSendMessageClick((WindowsSessionsActivity) this.target, (WindowsSessionsActivity.WindowsSession) this.extra, dialog, which);
                return;
        }
    }
}
