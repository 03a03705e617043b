/*
 * Hosts the Active Directory list for one container, with the list itself in the ADListFragment of
 * the layout, to which refresh and credentials are handed. With an "entry" extra it shows that
 * container. Without one it is the base screen: it gets credentials from the session or the
 * keychain, and updateUI loads the default naming context entry into entry. isBaseScreen decides
 * whether the BitLocker search is offered and whether finish disconnects. Menu actions and search
 * intents pass serverInfo and the current entry on to the activities they start.
 */
package net.garnelia.activedirectory;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;

import com.google.gson.JsonObject;

import java.util.List;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;
import com.unboundid.ldap.sdk.SearchScope;

public class ADListActivity extends BaseActivity {

    /**
     * True when the activity was opened without an entry extra. In that case it logs in itself,
     * offers the BitLocker search and disconnects on finish.
     */
    private boolean isBaseScreen = false;
    /**
     * The container being listed. Sub-screens take it from the intent; on the base screen it stays
     * null until updateUI loads the default naming context entry.
     */
    Entry entry;
    /**
     * Holds the connection details plus the session login, password and domain that
     * forceShowLoginPasword sets.
     */
    Service serverInfo;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ad_list);

        Intent intent = getIntent();
        entry = (Entry) intent.getSerializableExtra("entry");
        serverInfo = (Service) intent.getSerializableExtra("serverInfo");
        // A sub-container screen already has its entry, so it hides buttonLockedUsers and view4.
        if (entry != null) {
            setTitle(entry.getAttributeValue("name"));
            showStatus(getString(R.string.loading), true);

            View buttonLockedUsers = findViewById(R.id.buttonLockedUsers);
            buttonLockedUsers.setVisibility(View.GONE);
            findViewById(R.id.view4).setVisibility(View.GONE);
        }
        else
        {
            isBaseScreen = true;
            showLoginPasword();
        }

        swipeRefreshLayout = findViewById(R.id.swipeLayout);
        // Swipe refresh goes through refresh, which shows the progress bar and asks the list
        // fragment to reload.
        swipeRefreshLayout.setOnRefreshListener(()->refresh());

    }

    public void clickLockedUsers(View v) {
        Intent activity = new Intent(this, ADLockedUsersActivity.class);
        activity.putExtra("serverInfo",serverInfo);

        // The lockout duration and the base entry come from the list fragment, not from this
        // activity's fields.
        ADListFragment listFragment =  ((ADListFragment)getSupportFragmentManager().findFragmentById(R.id.activedirectorylist_fragment));
        activity.putExtra("lockoutDuration", listFragment.lockoutDuration);
        activity.putExtra("entry", listFragment.entry);
        activity.putExtra("locked", true);
        startActivity(activity);
    }

    @Override
    public void finish() {
        super.finish();
        // Only the base screen disconnects serverInfo; screens opened with an entry leave the
        // connection in place. The disconnect runs in the background because it does network I/O.
        if (isBaseScreen) {
            ITmanUtils.runInBackground(()->{
                try {
                    ADUtils.disconnect(serverInfo);
                } catch (Throwable t) {
                    showMessage(getString(R.string.error, t.getMessage()));
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ad_list, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        // The BitLocker search item is kept only on the base screen.
        if (!isBaseScreen) {
            menu.removeItem(R.id.action_find_bitlocker);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_find_bitlocker:
                showFindBitLocker();
                return true;
            case R.id.action_new_user:
                intent = new Intent(this, ADNewUserActivity.class);
                // New objects are created under entry, the container shown here. The refresh
                // callback is passed to launchActivity together with RESULT_OK.
                intent.putExtra("parent", entry);
                intent.putExtra("serverInfo", serverInfo);
                launchActivity(intent, RESULT_OK, ()->refresh());

                return true;
            case R.id.action_new_group:
                intent = new Intent(this, ADNewGroupActivity.class);
                intent.putExtra("parent", entry);
                intent.putExtra("serverInfo", serverInfo);
                launchActivity(intent, RESULT_OK, ()->refresh());
                return true;

            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    public void refresh() {
        showProgressBar();
        ((ADListFragment)getSupportFragmentManager().findFragmentById(R.id.activedirectorylist_fragment)).refresh();
    }

    public void forceShowLoginPasword() {
        // The keychain prompt requires a password and offers login, password and domain. The
        // chosen values become session properties of serverInfo.
        Keychain.showLogin(this, serverInfo, new String[] {"password"}, new String[] {"login", "password", "domain"}, new Keychain.KeychainListener() {
            @Override
            public void onSelected(JsonObject credentials, boolean isNew) {
                serverInfo.setSessionProperty("login", credentials.get("login").getAsString());
                serverInfo.setSessionProperty("password", credentials.get("password").getAsString());
                // domain is optional and is overwritten only when the chosen credentials contain
                // it.
                if (credentials.has("domain")) {
                    serverInfo.setSessionProperty("domain", credentials.get("domain").getAsString());
                }
                showStatus(getString(R.string.loading), true);
                // updateUI loads the root entry in the background, while the fragment receives the
                // updated serverInfo straight away.
                updateUI();
                ((ADListFragment)getSupportFragmentManager().findFragmentById(R.id.activedirectorylist_fragment)).setServerInfo(serverInfo);
            }
            @Override
            public void onCancel() {

            }
        });
    }

    public void showFindBitLocker() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // inputDialog is called on the background thread and its answer is used directly.
                // A null answer ends the search without a message, and an empty string is
                // rejected.
                String filter = inputDialog("BitLocker Password ID (first 8 chars):", true, false, "", InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                if (filter == null) {
                    return;
                }
                if (filter.length() < 1) {
                    showMessage("You must enter the first 8 characters!");
                    return;
                }

                showStatus("Searching BitLocker...");
                try {
                    LDAPConnection ldapConnection = ADUtils.getConnection(serverInfo);

                    // The search is based at entry.getDN(), which updateUI sets on the base screen.
                    // Matches are recovery objects whose cn starts with "{" followed by the typed
                    // text.
                    SearchRequest searchRequest = new SearchRequest(entry.getDN(), SearchScope.SUB, "(&(cn=*{"+filter+"*)(objectClass=msFVE-RecoveryInformation))", new String[0]);

                    SearchResult searchResult;
                    try {
                        searchResult = ldapConnection.search(searchRequest);
                    }
                    catch (LDAPSearchException e) {
                        // result code 10: continue with the partial result
                        if (e.getResultCode().intValue() == 10) {
                            searchResult = e.getSearchResult();
                        }
                        else {
                            throw e;
                        }
                    }

                    // Holds the matches from the full or partial result. These entries back both
                    // the option labels and the click handler.
                    final List<SearchResultEntry> bitLockers = searchResult.getSearchEntries();

                    hideStatus();

                    if (bitLockers.size() == 0) {
                        showMessage("No BitLocker keys found!");
                    }
                    else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(ADListActivity.this);
                        dialog.setTitle("Select Computer");

                        // Each option label is the computer name plus the recovery GUID. For
                        // example, CN={AB12},CN=PC01,OU=Computers,DC=corp,DC=local becomes
                        // "PC01,OU=..." after the first ",CN=", and then "PC01" before the next
                        // comma.
                        String[] options = new String[bitLockers.size()];
                        for (int i = 0; i < bitLockers.size(); i++) {
                            String dn = bitLockers.get(i).getAttributeValue("distinguishedName");
                            options[i] = dn.substring(dn.indexOf(",CN=")+4);
                            options[i] = options[i].substring(0, options[i].indexOf(",")) + " " + ADUtils.decodeGUID(bitLockers.get(i).getAttributeValueBytes("msFVE-RecoveryGuid") );
                        }

                        // options and bitLockers share indexes, so which selects the matching
                        // recovery entry to show.
                        dialog.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ADUtils.showBitLockerKey(bitLockers.get(which), ADListActivity.this);
                            }
                        });
                        dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        // The dialog is built on the background thread but shown on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.show();
                            }
                        });


                    }


                }
                catch (Exception e) {
                    showMessage(e);
                }

            }
        });
    }

    @Override
    public void startActivity(Intent i) {
        // The action bar SearchView starts its search through startActivity. Only search intents
        // get the server and the current container attached.
        if (Intent.ACTION_SEARCH.equals(i.getAction())) {
            i.putExtra("serverInfo", serverInfo);
            i.putExtra("entry", entry);
        }
        super.startActivity(i);
    }

    @Override
    public void onCancelStatus() {
        // Cancelling the loading status closes the screen.
        finish();
    }

    public void showLoginPasword() {
        // A password already stored in the session skips the prompt; getSessionProperty returns
        // the default null when none is set.
        String password = serverInfo.getSessionProperty("password", null);
        if (password != null) {
            showStatus(getString(R.string.loading), true);
            updateUI();
        }
        else {

            forceShowLoginPasword();

        }
    }

    public void showMessageAndLogin(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = new AlertDialog.Builder(ADListActivity.this).setMessage(message)
                        .setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This goes through showLoginPasword, so the prompt appears only
                                // if the session has no password.
                                showLoginPasword();
                            }
                        }).show();
                // getButton is used after show, because an AlertDialog's buttons exist only once
                // it is shown.
                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(ContextCompat.getColor(ADListActivity.this, R.color.garnelia_green));
            }
        });
    }

    public void updateUI() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    LDAPConnection ldapConnection = ADUtils.getConnection(serverInfo);

                    // Reads the default naming context from the root DSE and then fetches that
                    // entry. The null attribute list requests all user attributes.
                    String defaultNC = ldapConnection.getRootDSE().getAttributeValue("defaultNamingContext");

                    entry = ldapConnection.getEntry(defaultNC, (String[]) null);

                    // The title is set on the UI thread from the entry's DN in canonical form.
                    runOnUiThread(() -> setTitle(ITmanUtils.convertToCanonicalName(entry.getDN())));

                } catch (Exception e) {
                    e.printStackTrace();
                    // LDAP result code 49: invalid credentials
                    if (e instanceof LDAPException && ((LDAPException) e).getResultCode().intValue() == 49) {
                        showMessage("Error: Invalid Username or Password", new Runnable() {
                                    @Override
                                    public void run() {
                                        forceShowLoginPasword();
                                    }
                                });


                    } else {
                        showMessage(e.getMessage());
                    }
                }
            }
        });
    }
}
