/*
 * Applications screen that inflates its layout and reads the WindowsAPI passed under the
 * "windowsAPI" extra. XenAppApplicationsFragment reads the same key from its host activity's
 * intent.
 */
package net.garnelia.windows.xenapp;

import android.os.Bundle;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.windows.WindowsAPI;

public class XenAppApplicationsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_xen_app_applications);

        WindowsAPI windowsAPI = (WindowsAPI) getIntent().getSerializableExtra("windowsAPI");

    }

}
