package net.garnelia.windows.fileexplorer;

import android.content.DialogInterface;

import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;

/**
 * Dialog listener that dispatches on type. With 0, activity must be a WindowsFileExplorerActivity
 * and data a JsonObject drive; a mismatch throws on the cast. Other types do nothing.
 */
public final class DialogItemClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final BaseActivity activity;
    public final int position;
    public final Object data;

    public DialogItemClickListener(int position, int type, Object data, BaseActivity activity) {
        this.type = type;
        this.activity = activity;
        this.position = position;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.type) {
            // which is the index of the tapped dialog item.
            case 0 -> ((WindowsFileExplorerActivity) activity).handleDriveAction(position, (JsonObject) data, dialog, which);
        }
    }
}
