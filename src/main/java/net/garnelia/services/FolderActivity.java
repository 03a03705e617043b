/*
 * Hosts the service list for one folder, which arrives in the intent as a Service, titles the
 * screen with the folder's name, and passes button clicks and menu choices to a single
 * ServerListFragment. The options menu reads the stored sort order and offers manual sorting only
 * for folders owned by the current login. A sort choice is written back to the setting before the
 * fragment re-sorts, and every menu selection sets result code 88.
 */
package net.garnelia.services;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;

public class FolderActivity extends BaseActivity {
    private Service folder;
    private ServerListFragment serverListFragment;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);

        folder = (Service) getIntent().getSerializableExtra("serverInfo");
        setTitle(folder.getStringProperty("name"));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking the fragment up by tag first reuses the one the fragment manager restores after
        // recreation, so a second list is not added on top of it.
        serverListFragment = (ServerListFragment) fragmentManager.findFragmentByTag("fragment1");
        if (serverListFragment == null) {
            serverListFragment = new ServerListFragment();

            // Adds the fragment to the frame layout
            fragmentManager.beginTransaction()
                    .add(((FrameLayout) findViewById(R.id.frameLayout)).getId(), serverListFragment, "fragment1")
                    .commit();
        }
    }

    public void clickAddService(View view) {
        serverListFragment.clickAddService();
    }

    public void clickBulkEditService(View view) {
        serverListFragment.clickBulkEdit();
    }

    public void clickBulkEditServiceCancel(View view) {
        serverListFragment.clickBulkEditCancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SubMenu subMenu = menu.addSubMenu("Sort");
        subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        subMenu.setIcon(R.drawable.action_sort);

        // Stored values 0, 1 and 2 mean manual, name and type order; a missing setting counts as
        // 0.
        int sortOrder = ITmanUtils.parseInt(LocalSettings.getString("ServiceSort", "0"));

        // Manual order is offered only when the folder belongs to the logged-in account; otherwise
        // a stored 0 is shown here as name order, and the setting is left unchanged.
        if (folder == null || folder.getIntProperty("LoginID") == LocalSettings.getInt("loginId", 0)) {
            subMenu.add(Menu.FIRST, 1, 1, "Sort Manual").setCheckable(sortOrder == 0).setChecked(sortOrder == 0);
        } else {
            if (sortOrder == 0) sortOrder = 1;
        }
        // Each item id is one above its sort value, and onOptionsItemSelected subtracts that one
        // again: picking id 3 stores "2".
        subMenu.add(Menu.FIRST, 2, 2, "Sort by Name").setCheckable(sortOrder == 1).setChecked(sortOrder == 1);
        subMenu.add(Menu.FIRST, 3, 3, "Sort by Type").setCheckable(sortOrder == 2).setChecked(sortOrder == 2);

        // Group 2 marks the edit action, and onOptionsItemSelected tests the group rather than the
        // id.
        MenuItem menuItem = menu.add(2, 0, 1, "Edit");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.action_edit);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == 2) {
            serverListFragment.changeToMultiEditMode();
        } else if (item.getItemId() > 0 && item.getItemId() <= 3) {
            LocalSettings.setString("ServiceSort", "" + (item.getItemId() - 1));
            serverListFragment.doSort();
            // Rebuilds the menu so the check mark moves to the new order.
            invalidateOptionsMenu();
        }
        setResult(88);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilding on every start makes the sort checks match the currently stored setting.
        invalidateOptionsMenu();
    }
}
