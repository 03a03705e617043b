package net.garnelia.sql;

import static net.garnelia.sql.MySqlTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import net.garnelia.R;
import net.garnelia.sql.sqlserver.*;
import net.garnelia.stubs.SqlServerHost;
import net.garnelia.windows.WindowsActivity;
import net.garnelia.windows.WindowsTestBase;
import net.garnelia.windows.fileexplorer.WindowsFileListActivity;

import org.junit.Before;
import org.junit.Test;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

/**
 * The SQL Server screens against the Windows stand-in with SqlServerHost registered, each job
 * reached from the Windows hub's SQL Server button and the instance page it opens.
 */
public class SqlServerTest extends WindowsTestBase {
    private SqlServerHost sql;

    @Before
    public void addSqlServer() throws Exception {
        sql = SqlServerHost.register(model);
    }

    private static void click(Activity activity, String handler) throws Exception {
        activity.getClass().getMethod(handler, View.class).invoke(activity, new View(activity));
    }

    /** The instance page of the default instance, with its details loaded. */
    private SqlServerActivity openInstance() throws Exception {
        WindowsActivity hub = openHub();
        SqlInstancesActivity instances = open(hub, R.id.buttonSqlServer, SqlInstancesActivity.class);
        // the default instance, then the named one
        waitFor("the instance list", () -> instances.getItems() != null && instances.getItems().size() == 2);
        assertEquals("Running", instances.getItems().get(0).getService().get("State").getAsString());
        instances.onItemClick(instances.getItems().get(0));
        SqlServerActivity instance = next(instances, SqlServerActivity.class);
        // the open* buttons act once the instance's directory has come too
        waitFor("the instance details", () -> text(instance, R.id.textVersion).equals("15.0.2000.5")
                && instance.getInstanceModel().getDirectory().getValue() != null
                && !instance.getInstanceModel().getDirectory().getValue().isEmpty());
        return instance;
    }

    /** The database page of shop, from the instance's database list. */
    private SqlDatabaseActivity openShop(SqlServerActivity instance) throws Exception {
        click(instance, "openDatabases");
        SqlDatabasesActivity databases = next(instance, SqlDatabasesActivity.class);
        waitFor("the databases", () -> databases.getItems() != null && !databases.getItems().isEmpty());
        JsonObject shop = databases.getItems().stream().filter(d -> d.get("Name").getAsString().equals("shop")).findFirst().get();
        View row = databases.getLayoutInflater().inflate(R.layout.row_one_line, null);
        databases.onBindView(row, shop);
        row.performClick();
        SqlDatabaseActivity database = next(databases, SqlDatabaseActivity.class);
        waitFor("the database details", () -> text(database, R.id.textNumUsers).equals("1"));
        return database;
    }

    private SqlDatabaseTableActivity openItemsTable() throws Exception {
        SqlDatabaseActivity shop = openShop(openInstance());
        click(shop, "openTables");
        SqlDatabaseTablesActivity tables = next(shop, SqlDatabaseTablesActivity.class);
        waitFor("the tables", () -> tables.getItems() != null && tables.getItems().size() == 1);
        View row = tables.getLayoutInflater().inflate(R.layout.row_one_line, null);
        tables.onBindView(row, tables.getItems().get(0));
        row.performClick();
        return next(tables, SqlDatabaseTableActivity.class);
    }

    /** Adds row 3 (plum) in the row editor and waits until the database holds it. */
    private void insertRowThree(SqlDatabaseTableActivity table) throws Exception {
        click(table, "openEdit200");
        SqlEditRowsActivity rows = next(table, SqlEditRowsActivity.class);
        waitFor("the rows", () -> rows.tableAdapter.getCellRowItems(1) != null);
        menu(rows, "Create");
        com.evrencoskun.tableview.TableView grid = rows.findViewById(R.id.content_container);
        waitFor("the new row's cells", () -> grid.getCellRecyclerView().findViewHolderForAdapterPosition(2) != null);
        android.view.ViewGroup newRow = (android.view.ViewGroup) grid.getCellRecyclerView().findViewHolderForAdapterPosition(2).itemView;
        String[] values = { "3", "plum", "fresh" };
        for (int i = 0; i < values.length; i++)
            ((EditText) newRow.getChildAt(i).findViewById(R.id.cell_data)).setText(values[i]);
        menu(rows, "Change");
        waitFor("the inserted row", () -> {
            try {
                return shopRows("SELECT name FROM [items] WHERE id = 3").size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    private SqlSecurityLoginsActivity openLogins() throws Exception {
        SqlServerActivity instance = openInstance();
        click(instance, "openSecurity");
        SqlSecurityTypesActivty security = next(instance, SqlSecurityTypesActivty.class);
        click(security, "openLogins");
        SqlSecurityLoginsActivity logins = next(security, SqlSecurityLoginsActivity.class);
        waitFor("the logins", () -> logins.getItems() != null && logins.getItems().size() == 3);
        return logins;
    }

    private List<Map<String, Object>> shopRows(String sql) throws Exception {
        try (Statement s = this.sql.databases.get("shop").h2.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            List<Map<String, Object>> out = new java.util.ArrayList<>();
            while (rs.next()) out.add(Map.of("v", String.valueOf(rs.getObject(1))));
            return out;
        }
    }

    @Test
    public void instancePagePausesAndResumes() throws Exception {
        SqlServerActivity instance = openInstance();
        assertEquals("Online", text(instance, R.id.textStatus));
        assertEquals("4", text(instance, R.id.textProcessor));
        menu(instance, "Pause");
        waitForMessage("pause this server");
        SqlTestSupport.answerDialog(null);
        waitFor("the pause", () -> "Paused".equals(model.service("MSSQLSERVER").get("State")));
        waitFor("the paused state", () -> "Paused".equals(instance.getInstanceModel().getStatus().getValue()));
        menu(instance, "Resume");
        waitFor("the resume", () -> "Running".equals(model.service("MSSQLSERVER").get("State")));
    }

    @Test
    public void queryShowsRowsAndStatistics() throws Exception {
        SqlServerActivity instance = openInstance();
        click(instance, "openSqlQuery");
        SqlQueryActivity query = next(instance, SqlQueryActivity.class);
        ((EditText) query.findViewById(R.id.highlightEditText)).setText("USE shop; SELECT name FROM [items] ORDER BY id");
        menu(query, "Run");
        waitFor("the rows", () -> query.tableView.getVisibility() == View.VISIBLE && query.tableView.getAdapter().getCellRowItems(1) != null);
        assertEquals("pear", ((SQLCell) query.tableView.getAdapter().getCellRowItems(1).get(0)).getData());

        ((EditText) query.findViewById(R.id.highlightEditText)).setText("USE shop; UPDATE [items] SET note = 'checked'");
        menu(query, "Run");
        waitFor("the statistics", () -> text(query, R.id.resultText).startsWith("(2 rows affected"));
    }

    @Test
    public void databasesCreateAndOneDatabaseGoesOffline() throws Exception {
        SqlServerActivity instance = openInstance();
        click(instance, "openDatabases");
        SqlDatabasesActivity databases = next(instance, SqlDatabasesActivity.class);
        waitFor("the databases", () -> databases.getItems() != null && databases.getItems().size() == 2);
        menu(databases, "Create Database");
        SqlTestSupport.answerDialog("sales");
        waitFor("the new database", () -> sql.databases.containsKey("sales"));
        waitFor("the new database listed", () -> databases.getItems().stream().anyMatch(d -> d.get("Name").getAsString().equals("sales")));

        SqlDatabaseActivity shop = openShop(instance);
        menu(shop, "Bring Offline");
        waitForMessage("1 users will be disconnected");
        SqlTestSupport.answerDialog(null);
        waitFor("the offline state", () -> text(shop, R.id.textStatus).equals("Status: Offline"));
        assertTrue(sql.databases.get("shop").offline);
        assertTrue(sql.sessions.stream().noneMatch(s -> "shop".equals(s.get("dbname"))));
    }

    @Test
    public void detachedDatabaseIsAttachedFromTheDataFolder() throws Exception {
        SqlServerActivity instance = openInstance();
        click(instance, "openDatabases");
        SqlDatabasesActivity databases = next(instance, SqlDatabasesActivity.class);
        waitFor("the databases", () -> databases.getItems() != null && databases.getItems().size() == 2);
        View row = databases.getLayoutInflater().inflate(R.layout.row_one_line, null);
        databases.onBindView(row, databases.getItems().get(0));
        row.performClick();
        SqlDatabaseActivity shop = next(databases, SqlDatabaseActivity.class);
        waitFor("the database details", () -> text(shop, R.id.textNumUsers).equals("1"));
        // the user connected to shop is disconnected first
        menu(shop, "Detach");
        SqlTestSupport.answerDialog(null);
        waitFor("the detach", shop::isFinishing);
        assertFalse(sql.databases.containsKey("shop"));

        // the chooser opens in the instance's DATA folder, where the detached files stay
        menu(databases, "Attach");
        waitFor("the file chooser", () -> org.robolectric.Shadows.shadowOf(databases).peekNextStartedActivity() != null);
        WindowsFileListActivity data = next(databases, WindowsFileListActivity.class);
        android.widget.ListView files = data.findViewById(R.id.listView);
        waitFor("the data files", () -> files.getAdapter().getCount() > 1);
        for (int i = 1; i < files.getAdapter().getCount(); i++)
            if (((JsonObject) files.getAdapter().getItem(i)).get("Name").getAsString().endsWith("\\shop.mdf")) files.performItemClick(null, i, 0);
        returnResult(databases, data);
        waitFor("the attached database", () -> sql.databases.containsKey("shop"));
        waitFor("the database listed", () -> databases.getItems().stream().anyMatch(d -> d.get("Name").getAsString().equals("shop")));
    }

    private static int fileRow(android.widget.ListView list, String fileName) {
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            if (((JsonObject) list.getAdapter().getItem(i)).has("FileName") && ((JsonObject) list.getAdapter().getItem(i)).get("FileName").getAsString().equals(fileName)) return i;
        return -1;
    }

    @Test
    public void detachedDatabaseIsAttachedFromAFolderBelowData() throws Exception {
        SqlServerActivity instance = openInstance();
        click(instance, "openDatabases");
        SqlDatabasesActivity databases = next(instance, SqlDatabasesActivity.class);
        waitFor("the databases", () -> databases.getItems() != null && databases.getItems().size() == 2);
        // the files of a detached database kept in DATA\old
        model.addFile(sql.root + "\\DATA\\old", true, null);
        SqlServerHost.Db archive = sql.addDatabase("archive", sql.root + "\\DATA\\old\\archive.mdf", sql.root + "\\DATA\\old\\archive_log.ldf");
        sql.databases.remove("archive");
        sql.detached.put(archive.mdf, archive);

        menu(databases, "Attach");
        waitFor("the file chooser", () -> org.robolectric.Shadows.shadowOf(databases).peekNextStartedActivity() != null);
        int chooserRequest = org.robolectric.Shadows.shadowOf(databases).getNextStartedActivityForResult().requestCode;
        WindowsFileListActivity data = next(databases, WindowsFileListActivity.class);
        android.widget.ListView files = data.findViewById(R.id.listView);
        waitFor("the old folder", () -> fileRow(files, "old") > 0);
        files.performItemClick(null, fileRow(files, "old"), 0);
        WindowsFileListActivity old = next(data, WindowsFileListActivity.class);
        android.widget.ListView oldFiles = old.findViewById(R.id.listView);
        waitFor("the archive files", () -> fileRow(oldFiles, "archive") > 0);
        oldFiles.performItemClick(null, fileRow(oldFiles, "archive"), 0);
        returnResult(data, old);
        // both choosers are the same screen, so the first one's result goes back by its own request code
        org.robolectric.Shadows.shadowOf(databases).callOnActivityResult(chooserRequest, org.robolectric.Shadows.shadowOf(data).getResultCode(), org.robolectric.Shadows.shadowOf(data).getResultIntent());
        waitFor("the attached database", () -> sql.databases.containsKey("archive"));
    }

    @Test
    public void backupThenRestoreBringsRowsBack() throws Exception {
        SqlDatabaseActivity shop = openShop(openInstance());
        menu(shop, "Backup");
        waitFor("the backup dialog", () -> shop.getSupportFragmentManager().findFragmentByTag("attachDialog") != null
                && ((DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("attachDialog")).getDialog() != null);
        DialogFragment backup = (DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("attachDialog");
        backup.getDialog().findViewById(R.id.backupButton).performClick();
        waitForMessage("was created successfully");
        assertEquals(1, sql.backups.size());

        sql.databases.get("shop").h2.createStatement().execute("DELETE FROM [items]");
        menu(shop, "Restore");
        waitFor("the backup sets", () -> {
            DialogFragment f = (DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("attachDialog");
            return f != null && f.getDialog() != null
                    && ((androidx.recyclerview.widget.RecyclerView) f.getDialog().findViewById(R.id.backupSetsRecycler)).getAdapter().getItemCount() == 1;
        });
        ((DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("attachDialog")).getDialog().findViewById(R.id.restoreButton).performClick();
        waitFor("the restored rows", () -> {
            try {
                return shopRows("SELECT COUNT(*) FROM [items]").get(0).get("v").equals("2");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void tableColumnsAndRowEdit() throws Exception {
        SqlDatabaseTableActivity table = openItemsTable();
        assertEquals("Rows: 2", text(table, R.id.textRows));

        click(table, "openColumns");
        SqlEditColumnsActivity columns = next(table, SqlEditColumnsActivity.class);
        waitFor("the columns", () -> columns.rAdapter.getCols().size() == 3);
        assertEquals("int", columns.rAdapter.getCols().get(0).getType());
        assertEquals("varchar(40)", columns.rAdapter.getCols().get(1).getType());

        insertRowThree(table);
    }

    @Test
    public void aColumnDialogOpenWhenTheScreenTurnsCloses() throws Exception {
        SqlDatabaseTableActivity table = openItemsTable();
        click(table, "openColumns");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.robolectric.android.controller.ActivityController<SqlEditColumnsActivity> columns =
                org.robolectric.Robolectric.buildActivity(SqlEditColumnsActivity.class, shadowOf(table).getNextStartedActivity()).setup();
        waitFor("the columns", () -> columns.get().rAdapter.getCols().size() == 3);
        menu(columns.get(), "Add");
        waitFor("the column dialog", () -> columns.get().getSupportFragmentManager().findFragmentByTag("colDialog") != null);
        // a turn of the device builds the screen again; the dialog has lost what adding a column does
        columns.recreate();
        waitFor("the column dialog to close", () -> columns.get().getSupportFragmentManager().findFragmentByTag("colDialog") == null);
    }

    @Test
    public void proceduresAndFunctionsByKind() throws Exception {
        SqlDatabaseActivity shop = openShop(openInstance());
        click(shop, "openProgrammability");
        SqlProgrammabilityActivity programmability = next(shop, SqlProgrammabilityActivity.class);
        click(programmability, "openProcedures");
        SqlProceduresActivity procedures = next(programmability, SqlProceduresActivity.class);
        waitFor("the procedures", () -> procedures.getItems() != null && procedures.getItems().size() == 2);
        assertEquals("list_items", procedures.getItems().get(1).get("Name").getAsString());
        View row = procedures.getLayoutInflater().inflate(R.layout.row_one_line, null);
        procedures.onBindView(row, procedures.getItems().get(1));
        row.performClick();
        SqlProcedureFunctionActivity procedure = next(procedures, SqlProcedureFunctionActivity.class);
        waitFor("the procedure's text", () -> procedure.editText.getText().toString().startsWith("ALTER PROCEDURE list_items"));

        click(programmability, "openFunctions");
        SqlFunctionTypesActivity types = next(programmability, SqlFunctionTypesActivity.class);
        click(types, "openScalarFunctions");
        SqlFunctionsActivity scalar = next(types, SqlFunctionsActivity.class);
        waitFor("the scalar functions", () -> scalar.getItems() != null && scalar.getItems().size() == 1);
        click(types, "openAggregateFunctions");
        SqlFunctionsActivity aggregate = next(types, SqlFunctionsActivity.class);
        waitFor("the aggregate functions", () -> aggregate.getItems() != null);
        assertTrue(aggregate.getItems().isEmpty());
    }

    @Test
    public void errorLogEntries() throws Exception {
        SqlServerActivity instance = openInstance();
        click(instance, "openManagement");
        SqlManagementActivity management = next(instance, SqlManagementActivity.class);
        click(management, "openLogs");
        SqlLogsActivity logs = next(management, SqlLogsActivity.class);
        waitFor("the logs", () -> logs.getItems() != null && logs.getItems().size() == 1);
        View row = logs.getLayoutInflater().inflate(R.layout.row_two_lines, null);
        logs.onBindView(row, logs.getItems().get(0));
        row.performClick();
        SqlLogActivity log = next(logs, SqlLogActivity.class);
        waitFor("the entries", () -> log.getItems() != null && log.getItems().size() == 2);
        assertEquals("Starting up database 'shop'.", log.getItems().get(0).get("Text").getAsString());
    }

    @Test
    public void agentJobStartDisableAndDelete() throws Exception {
        SqlServerActivity instance = openInstance();
        click(instance, "openServerAgent");
        SqlServerAgentActivity agent = next(instance, SqlServerAgentActivity.class);
        assertEquals("Running", text(agent, R.id.statusText));
        click(agent, "openJobs");
        SqlJobsActivity jobs = next(agent, SqlJobsActivity.class);
        waitFor("the jobs", () -> jobs.getItems() != null && jobs.getItems().size() == 1);
        View row = jobs.getLayoutInflater().inflate(R.layout.row_one_line, null);
        jobs.onBindView(row, jobs.getItems().get(0));
        row.performClick();
        SqlJobActivity job = next(jobs, SqlJobActivity.class);
        menu(job, "Start");
        waitFor("the run", () -> sql.jobHistory.size() == 2);
        menu(job, "Disable");
        waitFor("the disabled job", () -> Boolean.FALSE.equals(sql.jobs.get(0).get("IsEnabled")));
        waitFor("the refreshed job", () -> !((android.widget.CheckBox) job.findViewById(R.id.checkEnabled)).isChecked());

        click(job, "openJobHistory");
        SqlJobHistoryActivity history = next(job, SqlJobHistoryActivity.class);
        waitFor("the job's outcome", () -> history.getItems() != null && history.getItems().size() == 1);

        menu(job, "Delete");
        SqlTestSupport.answerDialog(null);
        waitFor("the deletion", () -> sql.jobs.isEmpty());
    }

    @Test
    public void loginsRolesAndCredentials() throws Exception {
        SqlServerActivity instance = openInstance();
        click(instance, "openSecurity");
        SqlSecurityTypesActivty security = next(instance, SqlSecurityTypesActivty.class);

        click(security, "openLogins");
        SqlSecurityLoginsActivity logins = next(security, SqlSecurityLoginsActivity.class);
        waitFor("the logins", () -> logins.getItems() != null && logins.getItems().size() == 3);
        View row = logins.getLayoutInflater().inflate(R.layout.row_one_line, null);
        logins.onBindView(row, logins.getItems().stream().filter(l -> l.get("Name").getAsString().equals("reporting")).findFirst().get());
        row.performClick();
        SqlSecurityLoginActivity login = next(logins, SqlSecurityLoginActivity.class);
        waitFor("the login's details", () -> login.getNumLoading() == 0);
        menu(login, "Delete");
        SqlTestSupport.answerDialog(null);
        waitForMessage("Deleted!");
        assertFalse(sql.master().createStatement().executeQuery("SELECT name FROM sys.server_principals WHERE name = 'reporting'").next());

        click(security, "openRoles");
        SqlSecurityRolesActivity roles = next(security, SqlSecurityRolesActivity.class);
        waitFor("the roles", () -> roles.getItems() != null && !roles.getItems().isEmpty());
        assertTrue(roles.getItems().stream().noneMatch(r -> r.get("name").getAsString().equals("sa")));
        assertEquals(9, roles.getItems().size());

        click(security, "openCredentials");
        SqlSecurityCredentialsActivity credentials = next(security, SqlSecurityCredentialsActivity.class);
        waitFor("the credentials", () -> credentials.getItems() != null);
        menu(credentials, "Add");
        SqlSecurityCredentialActivity credential = next(credentials, SqlSecurityCredentialActivity.class);
        ((TextView) credential.findViewById(R.id.textName)).setText("backup_share");
        ((TextView) credential.findViewById(R.id.textIdentity)).setText("GARNELIA\\backup");
        ((TextView) credential.findViewById(R.id.textPass)).setText("Secret-1");
        ((TextView) credential.findViewById(R.id.textConfirmPass)).setText("Secret-1");
        menu(credential, "Save");
        waitForMessage("Saved!");
        assertTrue(sql.master().createStatement().executeQuery("SELECT name FROM sys.credentials WHERE credential_identity = 'GARNELIA\\backup'").next());
    }

    @Test
    public void namedInstancePausesAndResumes() throws Exception {
        WindowsActivity hub = openHub();
        SqlInstancesActivity instances = open(hub, R.id.buttonSqlServer, SqlInstancesActivity.class);
        waitFor("the instance list", () -> instances.getItems() != null && instances.getItems().size() == 2);
        instances.onItemClick(instances.getItems().get(1));
        SqlServerActivity instance = next(instances, SqlServerActivity.class);
        waitFor("the instance details", () -> text(instance, R.id.textVersion).equals("16.0.1000.6"));
        menu(instance, "Pause");
        waitForMessage("pause this server");
        SqlTestSupport.answerDialog(null);
        waitFor("the pause", () -> "Paused".equals(model.service("MSSQL$SQLEXPRESS").get("State")));
        waitFor("the paused state", () -> "Paused".equals(instance.getInstanceModel().getStatus().getValue()));
        menu(instance, "Resume");
        waitFor("the resume", () -> "Running".equals(model.service("MSSQL$SQLEXPRESS").get("State")));
    }

    @Test
    public void rowEditUsesOnlyTheColumnsOfTheTableShown() throws Exception {
        // a table of the same name in another schema
        sql.databases.get("shop").h2.createStatement().execute("CREATE SCHEMA sales; CREATE TABLE sales.[items] ([sku] varchar(10) NULL, [qty] int NULL)");
        SqlDatabaseTableActivity table = openItemsTable();

        insertRowThree(table);
    }

    @Test
    public void userCountLeavesOutSessionsInNoDatabase() throws Exception {
        sql.sessions.add(net.garnelia.stubs.WindowsServerModel.map("spid", 2, "ecid", 0, "status", "background", "loginame", "sa", "hostname", "", "blk", "0", "dbname", null, "cmd", "RESOURCE MONITOR", "request_id", 0));
        openShop(openInstance());
    }

    @Test
    public void renameTakesTheNameAsTheFieldShowsIt() throws Exception {
        SqlDatabaseActivity shop = openShop(openInstance());
        menu(shop, "Rename");
        waitFor("the rename dialog", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        EditText field = SqlTestSupport.findEditText(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        SqlTestSupport.answerDialog(field.getHint() + "2");
        waitFor("the renamed database", () -> sql.databases.containsKey("shop2"));
    }

    @Test
    public void rowEditorOfAnEmptyTableLoads() throws Exception {
        sql.databases.get("shop").h2.createStatement().execute("DELETE FROM [items]");
        SqlDatabaseTableActivity table = openItemsTable();
        click(table, "openEdit200");
        SqlEditRowsActivity rows = next(table, SqlEditRowsActivity.class);
        waitFor("the empty rows", () -> rows.tableAdapter.getColumnHeaderItems() != null && !rows.isShowingStatus());
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", SqlTestSupport.dialogMessage());
    }

    @Test
    public void loginPageTellsOfAStoppedInstance() throws Exception {
        SqlSecurityLoginsActivity logins = openLogins();
        // the instance stops while the list shows
        model.service("MSSQLSERVER").put("State", "Stopped");
        View row = logins.getLayoutInflater().inflate(R.layout.row_one_line, null);
        logins.onBindView(row, logins.getItems().stream().filter(l -> l.get("Name").getAsString().equals("reporting")).findFirst().get());
        row.performClick();
        next(logins, SqlSecurityLoginActivity.class);
        waitForMessage("Failed to load");
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void serverRoleChoicesStayWhileTheListScrolls() throws Exception {
        SqlSecurityLoginsActivity logins = openLogins();
        // the Windows administrator, a member of sysadmin
        View row = logins.getLayoutInflater().inflate(R.layout.row_one_line, null);
        logins.onBindView(row, logins.getItems().stream().filter(l -> l.get("Name").getAsString().contains("\\")).findFirst().get());
        row.performClick();
        SqlSecurityLoginActivity login = next(logins, SqlSecurityLoginActivity.class);
        waitFor("the login's details", () -> login.getNumLoading() == 0);
        assertTrue(text(login, R.id.textRoles).contains("sysadmin"));
        login.findViewById(R.id.textRoles).performClick();
        SqlSecuritySelectRolesActivity roles = next(login, SqlSecuritySelectRolesActivity.class);
        waitFor("the roles", () -> roles.getItems() != null && roles.getItems().size() == 9);
        androidx.recyclerview.widget.RecyclerView list = roles.findViewById(R.id.recyclerView);
        waitFor("the role rows", () -> list.getChildCount() > 0);
        // down to the last role and back, a row at a time
        for (int dy : new int[] { 40, -40 })
            for (int i = 0; i < 30; i++) {
                list.scrollBy(0, dy);
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
        // the rows show the login's roles as loaded
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            String name = ((TextView) child.findViewById(R.id.textView)).getText().toString();
            boolean member = name.equals("public") || name.equals("sysadmin");
            assertEquals(name, member, ((android.widget.CheckBox) child.findViewById(R.id.checkBox)).isChecked());
        }
    }
}
