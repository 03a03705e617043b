package net.garnelia.login;

import android.content.DialogInterface;
import android.view.View;

import net.garnelia.scale.controlcenter.ScaleUserActivity;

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
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the change-password dialog of ScaleUserActivity (selector 2) uses this class; the
        // other dialogs that once shared it handle their clicks in place.
        switch (this.selector) {
            case 2:
                ScaleUserActivity.Companion.onChangePasswordClick((View) this.target, (ScaleUserActivity) this.extra, dialog, which);
                return;
        }
    }
}
