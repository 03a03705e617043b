/*
 * Provides the shared base for screens that edit one directory object held in entry: moving it,
 * deleting it, tracking edits and asking about unsaved changes. Each LDAP operation gets a
 * connection from ADUtils.getConnection(serverInfo), runs through ITmanUtils.runInBackground and
 * reports failures through showMessage. The move dialog walks the container tree one level at a
 * time. showMove builds the dialog, loadMoveContainers fills its list for the current level, a
 * local stack records the path taken, and moveTo re-parents the entry under the chosen container.
 * Subclasses collect attribute edits with saveModified and implement save, and finish calls save
 * when the user picks SAVE at the unsaved-change prompt.
 */
package net.garnelia.activedirectory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;


import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyDNRequest;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.asn1.ASN1OctetString;

import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;

/**
 * Subclasses must assign entry before moveTo, delete, saveModified or a dirty finish runs, since
 * each of these reads entry without a null check.
 */
public abstract class ADEditObjectActivity extends BaseActivity {
        /**
         * The directory object being edited. moveTo renames its DN, delete removes it, and
         * saveModified compares field text against its current values.
         */
        protected Entry entry;
        protected ADAttributeEditorFragment fragmentAttributeEditor;
        /**
         * Holds the connection settings passed to ADUtils.getConnection for every background
         * operation in this class.
         */
        protected Service serverInfo;
        /**
         * When true, finish shows the save prompt instead of closing. moveTo, delete and the
         * prompt's NO button clear it so that their own finish call closes the screen at once.
         */
        protected boolean dirty = false;
        /**
         * Move-dialog state is assigned in showMove and then shared by its listeners and by
         * loadMoveContainers, which runs partly on a background thread.
         */
        private AlertDialog moveDialog;
        private ADListAdapter moveListAdapater;
        private Button moveUpButton;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Requires a view with id pager in the current layout, because its window token identifies
         * the window whose soft keyboard is hidden.
         */
        public void hideKeyboard() {
            ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(findViewById(R.id.pager).getWindowToken(), 0);
        }

        public void showMove() {
                AlertDialog.Builder moveBuilder = new AlertDialog.Builder(this);
                moveBuilder.setTitle("Move");
                ListView listView = new ListView(this);
                moveListAdapater = new ADListAdapter(this, null);
                listView.setAdapter(moveListAdapater);
                // Each container the user drills into is pushed here, so the top is the level on
                // screen and an empty stack means the domain root.
                Stack<Entry> moveListBackStack = new Stack<>();
                // The first load starts before the dialog exists. The list view is already bound
                // to moveListAdapater, so the results appear whenever they arrive.
                loadMoveContainers(null);

                LinearLayout moveLayout = new LinearLayout(this);
                moveLayout.setOrientation(LinearLayout.VERTICAL);
                moveUpButton = new Button(ADEditObjectActivity.this, null, android.R.attr.borderlessButtonStyle);
                moveUpButton.setText(getString(R.string.loading));
                moveUpButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                moveUpButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        moveUpButton.setText(getString(R.string.loading));
                        moveUpButton.setVisibility(View.VISIBLE);

                        // With one level on the stack, popping returns to the root, which
                        // loadMoveContainers(null) resolves from the default naming context. With
                        // more levels, the new top becomes the current level and supplies the
                        // dialog title.
                        if (moveListBackStack.size() == 1) {
                            moveListBackStack.pop();
                            moveDialog.setTitle("Move");
                            loadMoveContainers(null);
                        }
                        else
                        if (moveListBackStack.size() > 1) {
                            moveListBackStack.pop();
                            Entry back = moveListBackStack.peek();
                            moveDialog.setTitle(back.getAttributeValue("name"));
                            loadMoveContainers(back);
                        }
                    }
                });
                moveLayout.addView(moveUpButton);
                View divider = new View(ADEditObjectActivity.this);
                divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundColor(0xff888888);
                moveLayout.addView(divider);
                moveLayout.addView(listView);
                moveBuilder.setView(moveLayout);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                        // Drilling in pushes the tapped container and clears the adapter so the
                        // old level disappears while the next one loads. Example: root, then
                        // OU=Sales, then OU=EU leaves two entries, and one tap on ".." reloads
                        // OU=Sales.
                        moveUpButton.setText(getString(R.string.loading));
                        moveUpButton.setVisibility(View.VISIBLE);
                        Entry subEntry = moveListAdapater.entries.get(position);
                        moveDialog.setTitle(subEntry.getAttributeValue("name"));
                        moveListBackStack.push(subEntry);
                        moveListAdapater.entries = null;
                        moveListAdapater.notifyDataSetChanged();
                        loadMoveContainers(subEntry);
                    }
                });

                moveBuilder.setPositiveButton("MOVE HERE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The target is the level currently shown: the stack's top, or null at the
                        // root, which moveTo turns into the default naming context entry.
                        moveTo(moveListBackStack.size() == 0 ? null : moveListBackStack.peek());
                    }
                });

                moveBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // runOnUiThread runs the show at once when already on the UI thread and posts it
                // otherwise. moveDialog is assigned only here, and the listeners that set its
                // title need it to exist by the time the user taps.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        moveDialog = moveBuilder.show();
                    }
                });
        }

        /**
         * Lists the direct children of base whose objectClass matches the container-like filter,
         * or the children of the default naming context when base is null. All pages are gathered
         * before the adapter is updated.
         */
        private void loadMoveContainers(Entry base) {
                ITmanUtils.runInBackground(new Runnable() {
                        public void run() {
                        try {
                                LDAPConnection connection = ADUtils.getConnection(serverInfo);
                                String baseDN;
                                if (base == null) {
                                        baseDN = connection.getRootDSE().getAttribute("defaultNamingContext").getValue();
                                }
                                else {
                                        baseDN = base.getDN();
                                }
                                // SearchScope.ONE returns only immediate children, so each dialog
                                // level shows one tier of the tree.
                                SearchRequest searchRequest = new SearchRequest(baseDN, SearchScope.ONE, Filter.create("(|(objectClass=container)(objectClass=organization)(objectClass=organizationalUnit)(objectClass=builtinDomain)(objectClass=msDS-QuotaContainer)(objectClass=lostAndFound))"));
                                List<SearchResultEntry> allEntries = new ArrayList<>();
                                ASN1OctetString cookie = null;
                                // Simple paged results ask for 100 entries per request, and each
                                // request carries the cookie from the previous response. The loop
                                // ends when the server returns no paging control or an empty
                                // cookie. For 250 children this makes three requests returning
                                // 100, 100 and 50 entries.
                                do {
                                searchRequest.setControls(new SimplePagedResultsControl(100, cookie));

                                SearchResult searchResults;
                                try {
                                        searchResults = connection.search(searchRequest);
                                }
                                catch (LDAPSearchException searchException) {
                                        // result code 10 is a referral, which still carries the results found so far
                                        if (searchException.getResultCode().intValue() != 10) {
                                                throw searchException;
                                        }
                                        searchResults = searchException.getSearchResult();
                                }

                                allEntries.addAll(searchResults.getSearchEntries());
                                SimplePagedResultsControl pageControl = SimplePagedResultsControl.get(searchResults);
                                cookie = pageControl == null ? null : pageControl.getCookie();
                                } while (cookie != null && cookie.getValueLength() > 0);

                                // The complete list replaces the adapter's data, and the refresh
                                // is then posted to the UI thread.
                                moveListAdapater.entries = allEntries;
                                runOnUiThread(new Runnable() {
                                        public void run() {
                                                // At the root there is nothing to go up to, so the
                                                // up button is hidden. At deeper levels it stays
                                                // visible and reads "..".
                                                if (base == null) {
                                                    moveUpButton.setVisibility(View.GONE);
                                                }
                                                moveUpButton.setText("..");
                                                moveListAdapater.notifyDataSetChanged();
                                        }
                                });
                            }
                            catch (Exception e) {
                                // Any failure, including a non-referral search error, goes to
                                // showMessage and leaves the adapter unchanged, which is empty
                                // right after a drill-in.
                                showMessage(e);
                            }
                        }
                 });
        }

        /**
         * Moves entry under destination while keeping its own RDN. A null destination means the
         * domain root, fetched as an entry through the rootDSE's defaultNamingContext.
         */
        private void moveTo(Entry destination) {
                // Does nothing when ITmanUtils.ensureSubscribed() returns false.
                if (!ITmanUtils.ensureSubscribed())
                        return;

                showStatus("Moving...");
                ITmanUtils.runInBackground(new Runnable() {
                        public void run() {
                        try {
                                LDAPConnection connection = ADUtils.getConnection(serverInfo);
                                Entry container = destination;
                                if (container == null) {
                                        Entry rootDSE = connection.getRootDSE();
                                        container = connection.getEntry(rootDSE.getAttribute("defaultNamingContext").getValue(), (String[]) null);
                                }
                                String baseDN = ADEditObjectActivity.this.entry.getDN();
                                RDN[] rdns = ADEditObjectActivity.this.entry.getParsedDN().getRDNs();
                                // Only the leading RDN is reused, so the object keeps its name and
                                // only its parent changes.
                                String rdn = (rdns.length != 0 ? rdns[0] : null).toString();
                                String containerDN = container.getDN();

                                // The request passes deleteOldRDN as true and the container as the
                                // new superior. Example: CN=User1,OU=Sales,DC=corp,DC=local moved
                                // to OU=IT,DC=corp,DC=local becomes
                                // CN=User1,OU=IT,DC=corp,DC=local.
                                LDAPResult res = connection.modifyDN(new ModifyDNRequest(baseDN, rdn, true, containerDN));
                                int resultCode = res.getResultCode().intValue();
                                // 16654 is the no-operation result code, treated as success
                                if (resultCode != 0 && resultCode != 16654) {
                                    throw new LDAPException(res);
                                }

                                hideStatus();
                                // Clearing dirty first stops finish from showing the
                                // unsaved-change prompt, so the screen closes with RESULT_OK.
                                dirty = false;
                                setResult(RESULT_OK);
                                finish();

                                }
                                catch (Exception e) {
                                        showMessage(e);
                                }
                                }
                }
                );
        }

        public abstract void save();

        @Override
        public void finish() {
                // SAVE writes an audit entry and calls the subclass save. NO clears dirty and
                // calls finish again, which then reaches super.finish. CANCEL has no listener, so
                // the dialog simply closes and the screen stays open.
                if (dirty) {
                        new AlertDialog.Builder(this)
                                .setMessage("You have not saved the modifications, save changes?")
                                .setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                AuditLog.logAction("Saved", entry.getAttributeValue("name"), "Active Directory", serverInfo);
                                                save();
                                        }})
                                .setNeutralButton("NO", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                dirty = false;
                                                finish();
                                        }})
                                .setNegativeButton("CANCEL", null)
                                .show();
                        // Returning here keeps the activity open until one of the prompt's buttons
                        // decides what happens.
                        return;
                }

                super.finish();
        }

        /**
         * Finds the EditText by id inside view and delegates to the other overload. If no such
         * view exists, findViewById returns null and the overload ignores it.
         */
        public void saveModified(View view, int resId, String attributeName, java.util.List<Modification> attributeModifications) {
                EditText editText = view.findViewById(resId);
                saveModified(editText, attributeName, attributeModifications);
        }

        /**
         * Adds at most one Modification to attributeModifications when the field differs from the
         * entry's current value. Nothing is sent to the server here.
         */
        public void saveModified(EditText editText, String attributeName, java.util.List<Modification> attributeModifications) {
                if (editText == null)
                        return;

                String newValue = editText.getText().toString();
                // A missing attribute counts as an empty string, so an empty field over an absent
                // attribute adds nothing. Example: with an old value of "Sales", the text "Sales"
                // adds nothing, while "Marketing" adds a REPLACE carrying "Marketing".
                String oldValue = entry.getAttributeValue(attributeName);
                if (oldValue == null)
                        oldValue = "";

                if (!newValue.equals(oldValue)) {
                        // An emptied field queues ModificationType.DELETE carrying the old value; any other new
                        // text queues ModificationType.REPLACE carrying the new value.
                        if (newValue.length() == 0)
                                attributeModifications.add(new Modification(ModificationType.DELETE, attributeName, oldValue));
                        else
                                attributeModifications.add(new Modification(ModificationType.REPLACE, attributeName, newValue));
                }
        }

        /**
         * Deletes entry from the directory in the background, treating result codes 0 and 16654 as
         * success. On success it clears dirty, writes an audit entry and closes with RESULT_OK.
         */
        public void delete() {
                if (!ITmanUtils.ensureSubscribed())
                        return;

                showStatus(getString(R.string.deleting));
                ITmanUtils.runInBackground(new Runnable() {
                        public void run() {
                        try {
                                LDAPConnection connection = ADUtils.getConnection(serverInfo);
                                LDAPResult response = connection.delete(new DeleteRequest(entry.getDN()));
                                int resultCode = response.getResultCode().intValue();
                                 // Uses the same success rule as moveTo: any other result code
                                 // becomes an LDAPException that is shown to the user.
                                 if (resultCode != 0 && resultCode != 16654) {
                                     throw new LDAPException(response);
                                 }

                                dirty = false;

                                AuditLog.logAction("Deleted", entry.getAttributeValue("name"), "Active Directory", serverInfo);

                                setResult(RESULT_OK);
                                finish();
                                }
                                catch (LDAPException ldex) {

                                // Only an LDAPException reaches showMessage here, whereas moveTo
                                // and loadMoveContainers catch every Exception.
                                showMessage(ldex);
                               }
                        }
                        });
        }

}
