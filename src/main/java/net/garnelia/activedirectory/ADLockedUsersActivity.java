/*
 * Shows the locked-users layout with a loading status. The activity itself starts no search and
 * only prints a trace line when it is created.
 */
package net.garnelia.activedirectory;

import android.os.Bundle;

import net.garnelia.BaseActivity;
import net.garnelia.R;

public class ADLockedUsersActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_locked_users);

        showStatus(getString(R.string.loading), true);

        System.out.println("On Locked users");
    }
}
