/*
 * A menu screen that receives the WindowsAPI from its intent and passes it on to one of three list
 * screens: open files, sessions and shares. Each open method takes a View so it can act as a click
 * handler.
 */
package net.garnelia.windows.shares;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.windows.WindowsAPI;

public class SharedFoldersActivity extends BaseActivity {
    private WindowsAPI windowsAPI;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_folders);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
    }

    public void openFiles(View v) {
        Intent i = new Intent(this, SharedFoldersOpenFilesActivity.class);
        i.putExtra("windowsAPI", windowsAPI);
        startActivity(i);
    }

    public void openSessions(View v) {
        Intent i = new Intent(this, SharedFolderSessionsActivity.class);
        i.putExtra("windowsAPI", windowsAPI);
        startActivity(i);
    }

    public void openShares(View v) {
        Intent i = new Intent(this, SharedFoldersSharesActivity.class);
        i.putExtra("windowsAPI", windowsAPI);
        startActivity(i);
    }
}
