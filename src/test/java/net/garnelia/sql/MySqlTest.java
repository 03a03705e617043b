package net.garnelia.sql;

import static net.garnelia.sql.SqlTestSupport.answerDialog;
import static net.garnelia.sql.SqlTestSupport.dialogMessage;
import static net.garnelia.sql.SqlTestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.sql.mysql.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

/**
 * The MySQL screens against a real MariaDB, each job started from the dashboard the services list opens.
 * The app's API server (for the agent choices) is the vendor API stand-in of AppTestBase.
 */
public class MySqlTest extends AppTestBase {
    private MySqlActivity dashboard;
    private ActivityController<MySqlActivity> dashboardController;

    @Before
    public void setUp() throws Exception {
        MariaDb.ensureRunning();
        MariaDb.execute("DROP DATABASE IF EXISTS shop", "CREATE DATABASE shop",
                "CREATE TABLE shop.items (id INT PRIMARY KEY, name VARCHAR(40) NOT NULL, note TEXT NULL)",
                "INSERT INTO shop.items VALUES (1, 'apple', NULL), (2, 'pear', 'ripe')",
                "DROP USER IF EXISTS 'clerk'@'%'", "CREATE USER 'clerk'@'%' IDENTIFIED BY 'Clerk-Pass-1'",
                "GRANT SELECT, INSERT ON shop.* TO 'clerk'@'%'");
    }

    @After
    public void tearDown() {
        // Pausing stops the dashboard's polling timer.
        if (dashboardController != null) dashboardController.pause().stop().destroy();
        MySqlSession.Companion.destroy();
    }

    /** The service the services list hands to MySqlActivity, logged in through a keychain item. */
    private static Service service(String password) {
        JsonObject item = new JsonObject();
        item.addProperty("authID", "mysql-test");
        item.addProperty("type", "password");
        item.addProperty("login", MariaDb.USER);
        item.addProperty("password", password);
        Keychain.keychain = new JsonArray();
        Keychain.keychain.add(item);
        Service service = new Service();
        service.setProperty("type", "mysql");
        service.setProperty("name", "Test MariaDB");
        service.setProperty("hostname", MariaDb.HOST);
        service.setProperty("port", MariaDb.PORT);
        service.setProperty("authID", "mysql-test");
        return service;
    }

    private MySqlActivity openDashboard() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MySqlActivity.class).putExtra("serverInfo", service(MariaDb.PASSWORD));
        dashboardController = Robolectric.buildActivity(MySqlActivity.class, intent).setup();
        dashboard = dashboardController.get();
        waitFor("the server's version", () -> ((TextView) dashboard.findViewById(R.id.textVersion)).getText().toString().contains("MariaDB"));
        return dashboard;
    }

    private static void click(android.app.Activity activity, String handler) throws Exception {
        activity.getClass().getMethod(handler, View.class).invoke(activity, new View(activity));
    }

    /** Picks the menu item with the title, from the menu the screen itself builds. */
    static void menu(android.app.Activity activity, String title) {
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static String query(String sql) throws Exception {
        try (Connection c = MariaDb.connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            StringBuilder b = new StringBuilder();
            while (rs.next()) b.append(rs.getString(1)).append(';');
            return b.toString();
        }
    }

    @Test
    public void addServerSavesAMySqlService() {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddMySqlActivity.class);
        AddMySqlActivity add = Robolectric.buildActivity(AddMySqlActivity.class, intent).setup().get();
        ((TextView) add.findViewById(R.id.editTextHostname)).setText("db.example.test");
        ((TextView) add.findViewById(R.id.editPort)).setText("3307");
        waitFor("the agent choices", () -> ((android.widget.Spinner) add.findViewById(R.id.spinnerAgent)).getCount() > 0);
        add.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_save));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("mysql", add.getServerInfo().getStringProperty("type"));
        assertEquals(3307, add.getServerInfo().getIntProperty("port"));
    }

    @Test
    public void dashboardShowsServerAndPollsStatus() {
        MySqlActivity activity = openDashboard();
        assertEquals(String.valueOf(MariaDb.PORT), ((TextView) activity.findViewById(R.id.textPort)).getText().toString());
        assertTrue(((Button) activity.findViewById(R.id.buttonConnectedSessions)).getText().toString().matches("Connections: \\d+"));
    }

    @Test
    public void wrongPasswordIsReportedAndClosesTheDashboard() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MySqlActivity.class).putExtra("serverInfo", service("not-the-password"));
        dashboardController = Robolectric.buildActivity(MySqlActivity.class, intent).setup();
        dashboard = dashboardController.get();
        waitForDialog("Access denied");
        answerDialog(null);
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void schemasTablesAndTableDetails() throws Exception {
        MariaDb.execute("ANALYZE TABLE shop.items");
        click(openDashboard(), "openDatabases");
        MySqlDatabasesActivity schemas = follow(dashboard, MySqlDatabasesActivity.class);
        waitFor("the schema list", () -> schemas.getItems() != null && schemas.getItems().contains("shop"));

        View schemaRow = schemas.getLayoutInflater().inflate(R.layout.row_one_line, null);
        schemas.onBindView(schemaRow, "shop");
        schemaRow.performClick();
        MySqlDatabaseActivity schema = follow(schemas, MySqlDatabaseActivity.class);
        waitFor("the table count", () -> "1".equals(((TextView) schema.findViewById(R.id.textTableSize)).getText().toString()));

        click(schema, "openTables");
        MySqlDatabaseTablesActivity tables = follow(schema, MySqlDatabaseTablesActivity.class);
        waitFor("the table list", () -> tables.getItems() != null && tables.getItems().contains("items"));

        View tableRow = tables.getLayoutInflater().inflate(R.layout.row_one_line, null);
        tables.onBindView(tableRow, "items");
        tableRow.performClick();
        MySqlDatabaseTableActivity table = follow(tables, MySqlDatabaseTableActivity.class);
        waitFor("the column count", () -> "3".equals(((TextView) table.findViewById(R.id.textColumnCount)).getText().toString()));
        // Rows and size come from SHOW TABLE STATUS, by the names that statement gives its columns.
        assertEquals("2", ((TextView) table.findViewById(R.id.textTableRows)).getText().toString());
        long bytes = Long.parseLong(query("SELECT DATA_LENGTH + INDEX_LENGTH FROM information_schema.TABLES WHERE TABLE_SCHEMA='shop' AND TABLE_NAME='items'").replace(";", ""));
        assertEquals(net.garnelia.utils.ITmanUtils.formatMem(bytes), ((TextView) table.findViewById(R.id.textTableSize)).getText().toString());

        click(table, "openIndexes");
        MySqlTableIndexesActivity indexes = follow(table, MySqlTableIndexesActivity.class);
        waitFor("the primary key", () -> indexes.getItems() != null && !indexes.getItems().isEmpty());
        assertEquals("PRIMARY", ((HashMap<?, ?>) indexes.getItems().get(0)).get("INDEX_NAME"));

        menu(table, "Truncate");
        answerDialog(null);
        waitForDialog("Truncated table");
        assertEquals("", query("SELECT id FROM shop.items"));
        table.finish();

        Intent tableIntent2 = new Intent(tables, MySqlDatabaseTableActivity.class).putExtra("databaseName", "shop").putExtra("tableName", "items");
        MySqlDatabaseTableActivity table2 = Robolectric.buildActivity(MySqlDatabaseTableActivity.class, tableIntent2).setup().get();
        menu(table2, "Delete");
        answerDialog(null);
        waitForDialog("Deleted table");
        assertEquals("", query("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA='shop'"));
    }

    @Test
    public void indexesListEachIndexsColumnsTogetherInOrder() throws Exception {
        MariaDb.execute("CREATE TABLE shop.stock (id INT PRIMARY KEY, shelf INT NOT NULL, item INT NOT NULL, KEY place (shelf, item))",
                "INSERT INTO shop.stock VALUES (1, 1, 1), (2, 1, 2), (3, 1, 3), (4, 1, 4)", "ANALYZE TABLE shop.stock");
        openDashboard();
        Intent intent = new Intent(dashboard, MySqlTableIndexesActivity.class).putExtra("databaseName", "shop").putExtra("tableName", "stock");
        MySqlTableIndexesActivity indexes = Robolectric.buildActivity(MySqlTableIndexesActivity.class, intent).setup().get();
        waitFor("the indexes", () -> indexes.getItems() != null && indexes.getItems().size() == 3);
        StringBuilder rows = new StringBuilder();
        for (HashMap<String, String> row : indexes.getItems()) rows.append(row.get("INDEX_NAME")).append('.').append(row.get("COLUMN_NAME")).append(';');
        assertEquals("place.shelf;place.item;PRIMARY.id;", rows.toString());
    }

    @Test
    public void editColumnsReadsNullability() {
        openDashboard();
        Intent intent = new Intent(dashboard, MySqlEditColumnsActivity.class).putExtra("databaseName", "shop").putExtra("tableName", "items");
        MySqlEditColumnsActivity columns = Robolectric.buildActivity(MySqlEditColumnsActivity.class, intent).setup().get();
        waitFor("the columns", () -> columns.rAdapter.getCols().size() == 3);
        assertFalse(columns.rAdapter.getCols().get(1).getAllowNull());
        assertTrue(columns.rAdapter.getCols().get(2).getAllowNull());
    }

    @Test
    public void queryRunsInTheChosenSchema() {
        openDashboard();
        Intent intent = new Intent(dashboard, MySqlQueryActivity.class).putExtra("databaseName", "shop").putExtra("initialQuery", "SELECT name FROM items ORDER BY id");
        MySqlQueryActivity query = Robolectric.buildActivity(MySqlQueryActivity.class, intent).setup().get();
        waitFor("the result rows", () -> query.tableView.getVisibility() == View.VISIBLE && query.tableView.getAdapter().getCellRowItems(1) != null);
        assertEquals("pear", ((SQLCell) query.tableView.getAdapter().getCellRowItems(1).get(0)).getData());
    }

    /** A list screen brought back after the app's process ended has no session: loading fails and says so. */
    @Test
    public void routineAndViewListsReportAFailedLoad() {
        Class<?>[] screens = { MySqlDatabaseFunctions.class, MySqlDatabaseProcedures.class, MySqlDatabaseViews.class };
        String[] errors = { "Error getting functions", "Error getting procedures", "Error getting views" };
        for (int i = 0; i < screens.length; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screens[i]).putExtra("databaseName", "shop");
            Robolectric.buildActivity((Class<? extends android.app.Activity>) screens[i], intent).setup();
            waitForDialog(errors[i]);
        }
    }

    @Test
    public void functionEditorSavesCallsAndDrops() throws Exception {
        openDashboard();
        Intent newFunction = new Intent(dashboard, MySqlFunctionEditorActivity.class).putExtra("databaseName", "shop");
        MySqlFunctionEditorActivity editor = Robolectric.buildActivity(MySqlFunctionEditorActivity.class, newFunction).setup().get();
        ((TextView) editor.findViewById(R.id.highlightEditText)).setText("CREATE FUNCTION `twice` (x INT)\nRETURNS INTEGER\nBEGIN\nRETURN x * 2;\nEND");
        menu(editor, "Save");
        waitFor("the function", () -> {
            try {
                return query("SELECT ROUTINE_NAME FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA='shop'").equals("twice;");
            } catch (Exception e) {
                return false;
            }
        });

        HashMap<String, String> file = new HashMap<>();
        file.put("ROUTINE_NAME", "twice");
        Intent open = new Intent(dashboard, MySqlFunctionEditorActivity.class).putExtra("databaseName", "shop").putExtra("file", file);
        MySqlFunctionEditorActivity existing = Robolectric.buildActivity(MySqlFunctionEditorActivity.class, open).setup().get();
        waitFor("the definition", () -> ((TextView) existing.findViewById(R.id.highlightEditText)).getText().toString().contains("RETURN x * 2"));
        menu(existing, "Call Function");
        Intent call = shadowOf(existing).getNextStartedActivity();
        assertEquals("SELECT `shop`.`twice`();", call.getStringExtra("initialQuery"));

        menu(existing, "Drop Function");
        waitFor("the drop", () -> existing.isFinishing());
        assertEquals("", query("SELECT ROUTINE_NAME FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA='shop'"));
    }

    @Test
    public void procedureSaveKeepsCreateInsideTheBody() throws Exception {
        openDashboard();
        Intent intent = new Intent(dashboard, MySqlProcedureEditorActivity.class).putExtra("databaseName", "shop");
        MySqlProcedureEditorActivity editor = Robolectric.buildActivity(MySqlProcedureEditorActivity.class, intent).setup().get();
        ((TextView) editor.findViewById(R.id.highlightEditText)).setText("CREATE PROCEDURE `note` ()\nBEGIN\nSELECT 'CREATE a list';\nEND");
        menu(editor, "Save");
        waitFor("the procedure", () -> {
            try {
                return query("SELECT ROUTINE_DEFINITION FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA='shop'").contains("'CREATE a list'");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void procedureLoadsAndSavesBackAsDefined() throws Exception {
        MariaDb.execute("CREATE PROCEDURE shop.tabbed () SELECT 'a_x0009_b'");
        openDashboard();
        HashMap<String, String> file = new HashMap<>();
        file.put("ROUTINE_NAME", "tabbed");
        Intent intent = new Intent(dashboard, MySqlProcedureEditorActivity.class).putExtra("databaseName", "shop").putExtra("file", file);
        MySqlProcedureEditorActivity editor = Robolectric.buildActivity(MySqlProcedureEditorActivity.class, intent).setup().get();
        waitFor("the definition", () -> ((TextView) editor.findViewById(R.id.highlightEditText)).getText().toString().contains("SELECT"));
        assertTrue(((TextView) editor.findViewById(R.id.highlightEditText)).getText().toString().endsWith("SELECT 'a_x0009_b'"));
        menu(editor, "Save");
        waitFor("the save", editor::isFinishing);
        assertEquals("SELECT 'a_x0009_b';", query("SELECT ROUTINE_DEFINITION FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA='shop'"));
    }

    @Test
    public void schemaGrantsGrantAndRevokeTogether() throws Exception {
        openDashboard();
        Intent grantsIntent = new Intent(dashboard, SqlDatabaseGrants.class).putExtra("databaseName", "shop");
        SqlDatabaseGrants grants = Robolectric.buildActivity(SqlDatabaseGrants.class, grantsIntent).setup().get();
        waitFor("clerk's grant", () -> grants.getItems() != null && grants.getItems().size() == 1);
        HashMap<String, String> clerk = grants.getItems().get(0);

        Intent privsIntent = new Intent(grants, SqlDatabaseGrantPrivs.class).putExtra("databaseName", "shop").putExtra("user", clerk)
                .putExtra("privs", new String[] { "insert", "select" });
        SqlDatabaseGrantPrivs privs = Robolectric.buildActivity(SqlDatabaseGrantPrivs.class, privsIntent).setup().get();
        waitFor("the privileges", () -> privs.getItems() != null && !privs.getItems().isEmpty());
        for (SqlPrivsEditor.Priv p : privs.getItems()) {
            if (p.getName().equals("update")) p.setAllowed(true);
            if (p.getName().equals("insert")) p.setAllowed(false);
        }
        menu(privs, "Save");
        waitForDialog("Saved privileges");
        assertEquals("Y;N;Y;", query("SELECT CONCAT_WS(';', Select_priv, Insert_priv, Update_priv) FROM mysql.db WHERE User='clerk' AND Db='shop'"));
    }

    @Test
    public void userGlobalPrivilegesAndDelete() throws Exception {
        MySqlUserActivity user = openClerk();
        grantProcess(user);
        menu(user, "Save");
        waitForDialog("Saved");
        assertEquals("Y;", query("SELECT Process_priv FROM mysql.user WHERE User='clerk'"));

        menu(user, "Delete");
        answerDialog(null);
        waitForDialog("Deleted user");
        assertEquals("", query("SELECT User FROM mysql.user WHERE User='clerk'"));
    }

    /** Clerk's user page, opened from the users list as the list opens it. */
    private MySqlUserActivity openClerk() throws Exception {
        click(openDashboard(), "openUsers");
        MySqlUsersActivity users = follow(dashboard, MySqlUsersActivity.class);
        waitFor("the users", () -> users.getItems() != null && users.getItems().stream().anyMatch(u -> "clerk".equals(u.get("User"))));
        HashMap<String, String> clerk = users.getItems().stream().filter(u -> "clerk".equals(u.get("User"))).findFirst().get();
        Intent userIntent = new Intent(users, MySqlUserActivity.class).putExtra("user", clerk).putExtra("dbPrivs", users.getDbPrivs().toArray(new HashMap[0]));
        MySqlUserActivity user = Robolectric.buildActivity(MySqlUserActivity.class, userIntent).setup().get();
        waitFor("the user form", () -> ((TextView) user.findViewById(R.id.textName)).getText().toString().equals("clerk"));
        return user;
    }

    /** Ticks PROCESS in the user's global privileges editor and brings the choice back to the user page. */
    private void grantProcess(MySqlUserActivity user) throws Exception {
        click(user, "openGlobalPrivileges");
        MySqlUserPrivsEditor editor = follow(user, MySqlUserPrivsEditor.class);
        waitFor("the global privileges", () -> editor.getItems() != null && !editor.getItems().isEmpty());
        for (SqlPrivsEditor.Priv p : editor.getItems())
            if (p.getName().equals("PROCESS")) p.setAllowed(true);
        menu(editor, "Save");
        shadowOf(user).receiveResult(shadowOf(user).getNextStartedActivityForResult().intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor("the new global privilege", () -> ((Button) user.findViewById(R.id.buttonGlobalPrivileges)).getText().toString().contains("PROCESS"));
    }

    @Test
    public void aSchemaChoiceOpenWhenTheScreenTurnsCloses() throws Exception {
        // Clerk's page once more, on a screen that can be turned.
        org.robolectric.android.controller.ActivityController<MySqlUserActivity> screen = Robolectric.buildActivity(MySqlUserActivity.class, openClerk().getIntent()).setup();
        waitFor("the user form", () -> ((TextView) screen.get().findViewById(R.id.textName)).getText().toString().equals("clerk"));
        click(screen.get(), "addSchemaPrivilege");
        waitFor("the schema choice", () -> screen.get().getSupportFragmentManager().findFragmentByTag("choose") != null);
        // A turn of the device builds the screen again; the choice has lost what picking a schema does.
        screen.recreate();
        waitFor("the schema choice to close", () -> screen.get().getSupportFragmentManager().findFragmentByTag("choose") == null);
    }

    @Test
    public void userRenameToATakenNameChangesNotThatAccount() throws Exception {
        MariaDb.execute("DROP USER IF EXISTS 'keeper'@'%'", "CREATE USER 'keeper'@'%' IDENTIFIED BY 'Keeper-Pass-1'");
        MySqlUserActivity user = openClerk();
        ((TextView) user.findViewById(R.id.textName)).setText("keeper");
        grantProcess(user);
        menu(user, "Save");
        // The name is taken, so the rename fails and the save stops there.
        waitForDialog("Save incomplete");
        assertEquals("N;", query("SELECT Process_priv FROM mysql.user WHERE User='keeper'"));
        assertEquals("clerk;", query("SELECT User FROM mysql.user WHERE User='clerk'"));
        MariaDb.execute("DROP USER 'keeper'@'%'");
    }

    @Test
    public void userRevokesASchemaWhoseNameNeedsQuoting() throws Exception {
        MariaDb.execute("DROP DATABASE IF EXISTS `shop-2`", "CREATE DATABASE `shop-2`", "GRANT SELECT ON `shop-2`.* TO 'clerk'@'%'");
        MySqlUserActivity user = openClerk();
        // The schema rows as the user's schema list binds them; the bin icon of shop-2's row revokes all.
        androidx.recyclerview.widget.RecyclerView schemas = user.findViewById(R.id.recyclerView);
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = schemas.getAdapter();
        View row = null;
        for (int i = 0; i < adapter.getItemCount() && row == null; i++) {
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(schemas, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if ("shop-2".contentEquals(((TextView) holder.itemView.findViewById(R.id.textView)).getText())) row = holder.itemView;
        }
        assertTrue("no row for shop-2", row != null);
        row.findViewById(R.id.imageView).performClick();
        answerDialog(null);
        menu(user, "Save");
        waitForDialog("Saved");
        assertEquals("", query("SELECT Db FROM mysql.db WHERE User='clerk' AND Db='shop-2'"));
        MariaDb.execute("DROP DATABASE `shop-2`");
    }

    @Test
    public void connectionsListAndKill() throws Exception {
        try (Connection other = MariaDb.connect()) {
            long id;
            try (Statement s = other.createStatement(); ResultSet rs = s.executeQuery("SELECT CONNECTION_ID()")) {
                rs.next();
                id = rs.getLong(1);
            }
            click(openDashboard(), "openConnections");
            MySqlConnectionsActivity connections = follow(dashboard, MySqlConnectionsActivity.class);
            waitFor("the other connection", () -> connections.getItems() != null && connections.getItems().stream().anyMatch(c -> c.getId() == id));
            MySqlConnectionsActivity.MySqlConnection conn = connections.getItems().stream().filter(c -> c.getId() == id).findFirst().get();

            Intent intent = new Intent(connections, MySqlConnectionActivity.class).putExtra("conn", conn);
            MySqlConnectionActivity connection = Robolectric.buildActivity(MySqlConnectionActivity.class, intent).setup().get();
            menu(connection, "Kill Connection");
            answerDialog(null);
            waitForDialog("Connection killed");
            assertFalse(other.isValid(2));
        }
    }

    @Test
    public void generalLogListsStatements() throws Exception {
        MariaDb.execute("SET GLOBAL general_log='ON'", "SELECT 'log me' FROM DUAL");
        click(openDashboard(), "openLogs");
        MySqlServerLogsActivity logs = follow(dashboard, MySqlServerLogsActivity.class);
        logs.findViewById(R.id.buttonLogs).performClick();
        MySqlLogsActivity general = follow(logs, MySqlLogsActivity.class);
        waitFor("the logged statement", () -> general.getItems() != null
                && general.getItems().stream().anyMatch(row -> String.valueOf(row.get("detail")).contains("log me")));

        logs.findViewById(R.id.buttonErrorLogs).performClick();
        waitForDialog("Error table");
    }
}
