/*
 * Hub screen that opens the local groups screen or the local users screen, handing each the
 * windowsAPI extra it was started with. onCreate also stores that object in a field, which the
 * getter and setter expose.
 */
package net.garnelia.windows.localusers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.windows.WindowsAPI;

public final class LocalUsersAndGroups extends BaseActivity {

    public final WindowsAPI getWindowsAPI() {
        return windowsAPI;
    }

    public final void setWindowsAPI(WindowsAPI value) {
        windowsAPI = value;
    }

    private WindowsAPI windowsAPI;

    /**
     * Copies the extra straight from this activity's intent instead of reading the field, so a
     * value set through setWindowsAPI is not passed on.
     */
    public final void onClickOpenGroups(View v) {
        Intent intent = new Intent(this, LocalGroups.class);
        intent.putExtra("windowsAPI", getIntent().getSerializableExtra("windowsAPI"));
        startActivity(intent);
    }

    public final void onClickOpenUsers(View v) {
        Intent intent = new Intent(this, LocalUsers.class);
        intent.putExtra("windowsAPI", getIntent().getSerializableExtra("windowsAPI"));
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_windows_users_and_groups);
        windowsAPI = (WindowsAPI)getIntent().getSerializableExtra("windowsAPI");
    }


}
