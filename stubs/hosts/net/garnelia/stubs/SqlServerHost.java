// Stands for Microsoft SQL Server (default instance MSSQLSERVER and named instance SQLEXPRESS, each with its Agent) on the Windows stand-in: the SqlServer PowerShell module's cmdlets, each database an H2 database in MSSQLServer mode.
package net.garnelia.stubs;

import static net.garnelia.stubs.WindowsServerModel.S;
import static net.garnelia.stubs.WindowsServerModel.map;
import static net.garnelia.stubs.WindowsServerModel.objs;
import static net.garnelia.stubs.WindowsServerModel.ps;

import net.garnelia.stubs.WindowsServerModel.Enum;
import net.garnelia.stubs.WindowsServerModel.PSException;
import net.garnelia.stubs.WindowsServerModel.Result;
import net.garnelia.stubs.WindowsServerModel.Str;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One SQL Server instance behind a WindowsServerModel: register() adds the default instance
 * (services MSSQLSERVER and SQLSERVERAGENT) and a named one (MSSQL$SQLEXPRESS, SQLAgent$SQLEXPRESS),
 * each with its own folder, databases and the command forms of the SqlServer module that name it
 * (get-sqlinstance, Invoke-Sqlcmd, get-sqldatabase, Backup-SqlDatabase, get-sqlagentjob,
 * get-sqlagentjobhistory, get-sqllogin, remove-sqllogin). Each database is an in-memory H2 database in MSSQLServer mode that runs the
 * SQL it is sent; master's H2 database also holds the server catalog (sys.databases,
 * sys.server_principals, sys.server_role_members, sys.credentials, sys.syslanguages), which the
 * T-SQL that H2 lacks (CREATE LOGIN, ALTER SERVER ROLE, ...) changes. System procedures, backups,
 * error logs and Agent jobs are kept here and answered from that state. Each database's files lie in
 * the instance's MSSQL\DATA folder on the server's disk; the data file's size grows with the rows.
 */
public class SqlServerHost {
    /** The instance's name (MSSQLSERVER for the default one), its version, folder and services. */
    public final String instance, version, root, service, agent;
    private static final Date NEVER = new Date(-62135596800000L);

    public final WindowsServerModel model;
    public final Map<String, Db> databases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Detached databases by their .mdf path, ready to be attached again. */
    public final Map<String, Db> detached = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public final List<Map<String, Object>> sessions = new ArrayList<>();
    public final List<Map<String, Object>> backups = new ArrayList<>();
    public final List<Map<String, Object>> jobs = new ArrayList<>();
    public final List<Map<String, Object>> jobHistory = new ArrayList<>();
    public final List<Map<String, Object>> errorLog = new ArrayList<>();
    public final List<Map<String, Object>> agentLog = new ArrayList<>();
    private final Map<String, String> backupScripts = new LinkedHashMap<>();
    private int nextDatabaseId = 1, nextObjectId = 1000, nextPrincipalId = 300;

    /** One database: its H2 database, and what SQL Server keeps beside it. */
    public static class Db {
        public String name;
        public Connection h2;
        public String owner = "sa";
        public boolean system, offline, singleUser;
        public int id;
        public Date created = new Date(), lastBackup = NEVER, lastLogBackup = NEVER;
        /** The data and log files; the data file's size in MB, and the size it was created with. */
        public String mdf, ldf;
        public double fileSize = 8, minimumSize = 8;
        /** Procedures and functions: name to type (P, FN, IF, TF), definition and object_id. */
        public final Map<String, Map<String, Object>> modules = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final Map<String, Date> tableCreated = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    public SqlServerHost(WindowsServerModel model, String instance, String version) throws SQLException {
        this.model = model;
        this.instance = instance;
        this.version = version;
        boolean named = !instance.equals("MSSQLSERVER");
        root = "C:\\Program Files\\Microsoft SQL Server\\MSSQL" + version.split("\\.")[0] + "." + instance + "\\MSSQL";
        service = named ? "MSSQL$" + instance : instance;
        agent = named ? "SQLAgent$" + instance : "SQLSERVERAGENT";
        // the DATA folder and the folders above it
        String folder = root.substring(0, 2);
        for (String part : (root + "\\DATA").substring(3).split("\\\\"))
            if (model.file(folder += "\\" + part) == null) model.addFile(folder, true, null);
        for (String name : new String[] { "master", "model", "msdb", "tempdb" }) addDatabase(name).system = true;
        Statement s = master().createStatement();
        s.execute("CREATE SCHEMA sys");
        s.execute("CREATE TABLE sys.databases (Name VARCHAR(128), database_id INT, State INT, state_desc VARCHAR(60), User_Access INT, owner_sid INT, create_date TIMESTAMP)");
        s.execute("CREATE TABLE sys.server_principals (name VARCHAR(128), principal_id INT, type CHAR(1), type_desc VARCHAR(60), is_disabled BIT, is_fixed_role BIT,"
                + " owning_principal_id INT, default_database_name VARCHAR(128), default_language_name VARCHAR(128), deny_login BIT, password VARCHAR(128),"
                + " check_policy BIT, check_expiration BIT, must_change BIT, create_date TIMESTAMP)");
        s.execute("CREATE TABLE sys.server_role_members (role_principal_id INT, member_principal_id INT)");
        s.execute("CREATE TABLE sys.credentials (credential_id INT, name VARCHAR(128), credential_identity VARCHAR(4000), create_date TIMESTAMP)");
        s.execute("CREATE TABLE sys.syslanguages (langid INT, name VARCHAR(128), alias VARCHAR(128))");
        s.execute("INSERT INTO sys.syslanguages VALUES (0, 'us_english', 'English'), (1, 'Deutsch', 'German'), (2, 'Français', 'French')");
        String[] roles = { "public", "sysadmin", "securityadmin", "serveradmin", "setupadmin", "processadmin", "diskadmin", "dbcreator", "bulkadmin" };
        for (int i = 0; i < roles.length; i++)
            s.execute("INSERT INTO sys.server_principals (name, principal_id, type, type_desc, is_disabled, is_fixed_role, owning_principal_id) VALUES ('"
                    + roles[i] + "', " + (i == 0 ? 2 : i + 2) + ", 'R', 'SERVER_ROLE', 0, " + (i == 0 ? 0 : 1) + ", 1)");
        addLogin("sa", "S", "sa-Password-1");
        addLogin(model.computerName + "\\" + WindowsServerModel.ADMIN, "U", null);
        s.execute("INSERT INTO sys.server_role_members VALUES (3, 1), (3, 301)");
        log(errorLog, "Server", "SQL Server is starting at normal priority base (=7).", 0);
        log(agentLog, "", "SQLServerAgent starting under Windows NT service control", 3);
        if (named) return;
        addLogin("reporting", "S", "Report-Password-1");

        Db shop = addDatabase("shop");
        // grown once by 64 MB for rows since deleted
        shop.fileSize = 72;
        shop.owner = model.computerName + "\\" + WindowsServerModel.ADMIN;
        Statement t = shop.h2.createStatement();
        t.execute("CREATE TABLE [items] ([id] int NOT NULL, [name] varchar(40) NOT NULL, [note] varchar(100) NULL)");
        t.execute("INSERT INTO [items] VALUES (1, 'apple', NULL), (2, 'pear', 'ripe')");
        shop.tableCreated.put("items", new Date());
        module(shop, "P", "list_items", "CREATE PROCEDURE list_items\nAS\nBEGIN\n    SELECT * FROM [items]\nEND");
        module(shop, "FN", "twice", "CREATE FUNCTION twice (@x int)\nRETURNS int\nAS\nBEGIN\n    RETURN @x * 2\nEND");
        module(shop, "TF", "items_named", "CREATE FUNCTION items_named (@n varchar(40))\nRETURNS @r TABLE ([id] int)\nAS\nBEGIN\n    INSERT @r SELECT [id] FROM [items] WHERE [name] = @n\n    RETURN\nEND");

        sessions.add(map("spid", 1, "ecid", 0, "status", "background", "loginame", "sa", "hostname", "", "blk", "0", "dbname", "master", "cmd", "LOG WRITER", "request_id", 0));
        sessions.add(map("spid", 57, "ecid", 0, "status", "sleeping", "loginame", "reporting", "hostname", "REPORTS01", "blk", "0", "dbname", "shop", "cmd", "AWAITING COMMAND", "request_id", 0));

        Map<String, Object> job = map("Name", "Nightly cleanup", "JobID", UUID.randomUUID().toString(), "IsEnabled", true, "OwnerLoginName", "sa",
                "Category", "Database Maintenance", "Description", "Deletes old rows.", "DateCreated", new Date(System.currentTimeMillis() - 86400000L),
                "DateLastModified", new Date(System.currentTimeMillis() - 86400000L), "LastRunDate", NEVER);
        jobs.add(job);
        log(errorLog, "spid9s", "Starting up database 'shop'.", 0);
    }

    /** Adds both instances' services and command forms to the model and returns the default instance; the same hosts answer every later pipeline. */
    public static SqlServerHost register(WindowsServerModel model) throws SQLException {
        new SqlServerHost(model, "SQLEXPRESS", "16.0.1000.6").install();
        SqlServerHost host = new SqlServerHost(model, "MSSQLSERVER", "15.0.2000.5");
        host.install();
        return host;
    }

    private void install() {
        if (model.service(service) == null)
            model.addService(service, "SQL Server (" + instance + ")", "Running", "Auto", "\"" + root + "\\Binn\\sqlservr.exe\" -s" + instance, "NT Service\\" + service);
        model.service(service).put("AcceptPause", true);
        if (model.service(agent) == null)
            model.addService(agent, "SQL Server Agent (" + instance + ")", "Running", "Manual", "\"" + root + "\\Binn\\SQLAGENT.EXE\" -i " + instance, "NT Service\\" + agent);
        // the Agent depends on its instance, so Windows stops it first
        model.management.dependentServices.computeIfAbsent(service, k -> new ArrayList<>()).add(agent);
        if (!model.wmiMethods.containsKey("Win32_Service.PauseService"))
            model.method("Win32_Service", "PauseService", (t, a) -> { t.put("State", "Paused"); return 0; });
        if (!model.wmiMethods.containsKey("Win32_Service.ResumeService"))
            model.method("Win32_Service", "ResumeService", (t, a) -> { t.put("State", "Running"); return 0; });

        // -serverinstance "HOST" names the default instance, "HOST\NAME" a named one
        String I = "\"([^\"`\\\\]*" + (service.equals(instance) ? "" : "\\\\" + Pattern.quote(instance)) + ")\"";
        model.on("get-sqlinstance -serverinstance " + I + " \\| select (.*)", (m, s) -> {
            requireRunning();
            return Result.of(objs(List.of(WindowsServerModel.select(map("Version", version, "RootDirectory", root, "PhysicalMemory", 8192, "Processors", 4,
                    "DisplayName", instance, "Status", new Enum("Online", 1)), columns(m.group(2))))));
        });
        model.on("invoke-sqlcmd (-serverinstance " + I + ".*?)(;\\s*\\$stats)?", (m, s) -> invokeSqlcmd(parameters(m.group(1)), m.group(3) != null));
        model.on("(?:\\$db = )?get-sqldatabase -serverinstance " + I + "(?: -name " + S + ")?\\s*(?:;\\s*\\$db\\.Tables \\| Select (.*)|\\| select (.*))", (m, s) -> {
            requireRunning();
            if (m.group(3) != null) return Result.of(objs(tables(database(ps(m.group(2))), columns(m.group(3)))));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Db db : databases.values())
                if (m.group(2) == null || db.name.equalsIgnoreCase(ps(m.group(2)))) out.add(WindowsServerModel.select(smoDatabase(db), columns(m.group(4))));
            if (m.group(2) != null && out.isEmpty()) throw new PSException("Failed to connect to database " + ps(m.group(2)) + ".");
            return Result.of(objs(out));
        });
        model.on("Backup-SqlDatabase -ServerInstance " + I + " -Database " + S + "( -Incremental| -BackupAction Log)? -BackupFile " + S, (m, s) -> {
            requireRunning();
            String kind = m.group(3) == null ? "D" : m.group(3).contains("Log") ? "L" : "I";
            backup(database(ps(m.group(2))), kind, ps(m.group(4)));
            return Result.of();
        });
        model.on("get-sqlagentjob -serverinstance " + I + "(?: -Name '((?:[^']|'')*)')?", (m, s) -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> job : jobs)
                if (m.group(2) == null || job.get("Name").toString().equalsIgnoreCase(m.group(2).replace("''", "'"))) out.add(job);
            return Result.of(objs(out));
        });
        model.on("get-sqlagentjobhistory -serverinstance " + I + "(?: -JobName " + S + ")?(?: -JobId (\\S+) -StartRunDate (\\S+) -EndRunDate (\\S+))?", (m, s) -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> h : jobHistory) {
                if (m.group(2) != null && !h.get("JobName").toString().equalsIgnoreCase(ps(m.group(2)))) continue;
                if (m.group(3) != null && !h.get("JobID").toString().equalsIgnoreCase(m.group(3))) continue;
                out.add(h);
            }
            return Result.of(objs(out));
        });
        model.on("get-sqllogin -serverinstance " + I, (m, s) -> Result.of(objs(logins())));
        model.on("remove-sqllogin -serverinstance " + I + " -LoginName " + S + " -Force", (m, s) -> {
            run(master(), "DELETE FROM sys.server_principals WHERE type <> 'R' AND name = " + quote(principal(ps(m.group(2)), false).get("name")));
            return Result.of();
        });
    }

    // ---- state ----

    public Connection master() {
        return databases.get("master").h2;
    }

    public Db addDatabase(String name) throws SQLException {
        return addDatabase(name, root + "\\DATA\\" + name + ".mdf", root + "\\DATA\\" + name + "_log.ldf");
    }

    /** A new database whose files are put on the server's disk at the paths given. */
    public Db addDatabase(String name, String mdf, String ldf) throws SQLException {
        for (String file : new String[] { mdf, ldf })
            if (model.file(file) != null) throw new PSException("Cannot create file '" + file + "' because it already exists. Change the file path or the file name, and retry the operation.");
        Db db = new Db();
        db.name = name;
        db.mdf = model.addFile(mdf, false, "").path;
        db.ldf = model.addFile(ldf, false, "").path;
        db.id = nextDatabaseId++;
        db.h2 = DriverManager.getConnection("jdbc:h2:mem:sqlserver-" + UUID.randomUUID() + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        // T-SQL's QUOTENAME and OBJECT_ID (tables only; the default schema is H2's PUBLIC)
        run(db.h2, "CREATE ALIAS QUOTENAME FOR '" + SqlServerHost.class.getName() + ".quoteName'");
        run(db.h2, "CREATE ALIAS OBJECT_ID FOR '" + SqlServerHost.class.getName() + ".objectId'");
        databases.put(name, db);
        return db;
    }

    public static String quoteName(String name) {
        return name == null ? null : "[" + name.replace("]", "]]") + "]";
    }

    /** The table's id from a one- or two-part name ([schema].[table]), or NULL when there is no such table. */
    public static Integer objectId(Connection c, String name) throws SQLException {
        if (name == null) return null;
        List<String> parts = new ArrayList<>();
        Matcher m = Pattern.compile("\\[((?:[^\\]]|\\]\\])*)\\]|([^.\\[\\]]+)").matcher(name.trim());
        while (m.find()) parts.add(m.group(1) != null ? m.group(1).replace("]]", "]") : m.group(2).trim());
        if (parts.isEmpty() || parts.size() > 2) return null;
        try (java.sql.PreparedStatement s = c.prepareStatement("SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_SCHEMA) = UPPER(?) AND UPPER(TABLE_NAME) = UPPER(?)")) {
            s.setString(1, parts.size() == 2 ? parts.get(0) : "PUBLIC");
            s.setString(2, parts.get(parts.size() - 1));
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? (rs.getString(1) + "." + rs.getString(2)).hashCode() : null;
            }
        }
    }

    private Db database(String name) {
        Db db = databases.get(name);
        if (db == null) throw new PSException("Database '" + name + "' does not exist. Make sure that the name is entered correctly.");
        return db;
    }

    private void requireRunning() {
        if (!"Running".equals(model.service(service).get("State")))
            throw new PSException("A network-related or instance-specific error occurred while establishing a connection to SQL Server. The server was not found or was not accessible.");
    }

    private void module(Db db, String type, String name, String definition) {
        Map<String, Object> existing = db.modules.get(name);
        int id = existing == null ? nextObjectId++ : (Integer) existing.get("object_id");
        db.modules.put(name, map("name", name, "type", type, "definition", definition, "object_id", id));
    }

    private void addLogin(String name, String type, String password) throws SQLException {
        int id = name.equals("sa") ? 1 : ++nextPrincipalId;
        run(master(), "INSERT INTO sys.server_principals VALUES (" + quote(name) + ", " + id + ", '" + type + "', '"
                + (type.equals("S") ? "SQL_LOGIN" : type.equals("G") ? "WINDOWS_GROUP" : "WINDOWS_LOGIN") + "', 0, 0, NULL, 'master', 'us_english', 0, "
                + quote(password) + ", 1, 0, 0, CURRENT_TIMESTAMP)");
    }

    private static void log(List<Map<String, Object>> log, String process, String text, int level) {
        log.add(0, map("LogDate", new Date(), "ProcessInfo", process, "Text", text, "ErrorLevel", level));
    }

    /** The MB the database's pages use (4 MB of system pages, 64 rows a MB); the data file grows by 64 MB when they outgrow it. */
    private double used(Db db) {
        long rows = 0;
        for (Map<String, Object> t : tables(db, new String[] { "RowCount" })) rows += (Long) t.get("RowCount");
        double used = 4 + rows / 64.0;
        if (used > db.fileSize) db.fileSize = used + 64;
        return used;
    }

    private Map<String, Object> smoDatabase(Db db) {
        double used = used(db);
        return map("Name", db.name, "IsSystemObject", db.system, "Status", db.offline ? new Enum("Offline", 32) : new Enum("Normal", 1), "Owner", db.owner,
                "Size", db.fileSize, "SpaceAvailable", (db.fileSize - used) * 1024, "LastBackupDate", db.lastBackup, "LastLogBackupDate", db.lastLogBackup,
                "UserAccess", db.singleUser ? new Enum("Single", 1) : new Enum("Multiple", 0));
    }

    private List<Map<String, Object>> tables(Db db, String[] columns) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (db.offline) return out;
        try (Statement s = db.h2.createStatement();
             ResultSet rs = s.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME")) {
            List<String> names = new ArrayList<>();
            while (rs.next()) names.add(rs.getString(1));
            for (String name : names) {
                long count;
                try (ResultSet c = s.executeQuery("SELECT COUNT(*) FROM \"" + name.replace("\"", "\"\"") + "\"")) {
                    c.next();
                    count = c.getLong(1);
                }
                Date created = db.tableCreated.computeIfAbsent(name, n -> new Date());
                out.add(WindowsServerModel.select(map("Name", name, "RowCount", count, "CreateDate", created, "DataSpaceUsed", 8L * (1 + count / 100)), columns));
            }
        } catch (SQLException e) {
            throw new PSException(e.getMessage());
        }
        return out;
    }

    private List<Map<String, Object>> logins() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : rows(master(), "SELECT * FROM sys.server_principals WHERE type <> 'R' ORDER BY principal_id")) {
            String type = (String) p.get("type");
            out.add(map("Name", p.get("name"), "LoginType", type.equals("S") ? new Enum("SqlLogin", 2) : type.equals("G") ? new Enum("WindowsGroup", 1) : new Enum("WindowsUser", 0),
                    "ID", p.get("principal_id"), "IsDisabled", p.get("is_disabled"), "DenyWindowsLogin", p.get("deny_login"), "DefaultDatabase", p.get("default_database_name"),
                    "Language", p.get("default_language_name"), "PasswordPolicyEnforced", p.get("check_policy"), "PasswordExpirationEnabled", p.get("check_expiration"),
                    "MustChangePassword", p.get("must_change"), "IsLocked", false));
        }
        return out;
    }

    private Map<String, Object> principal(String name, boolean role) {
        List<Map<String, Object>> found = rows(master(), "SELECT * FROM sys.server_principals WHERE name = " + quote(name) + " AND type " + (role ? "=" : "<>") + " 'R'");
        if (found.isEmpty())
            throw new PSException("Cannot " + (role ? "find the server role" : "drop the login") + " '" + name + "', because it does not exist or you do not have permission.");
        return found.get(0);
    }

    // ---- Invoke-Sqlcmd ----

    /** Parameters of a cmdlet call: -Name "value", -Name value or a bare -Switch. */
    private static Map<String, String> parameters(String text) {
        Map<String, String> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Matcher m = Pattern.compile("-(\\w+)(?:\\s+(?:" + S + "|([^\\s\"-][^\\s]*)))?").matcher(text);
        while (m.find()) out.put(m.group(1), m.group(2) != null ? ps(m.group(2)) : m.group(3));
        return out;
    }

    private Result invokeSqlcmd(Map<String, String> p, boolean stats) {
        requireRunning();
        String query = p.get("query");
        if (query == null) throw new PSException("Missing an argument for parameter 'Query'.");
        String dbName = p.getOrDefault("data", p.getOrDefault("database", "master"));
        Db db = database(dbName);
        long start = System.currentTimeMillis();
        long[] changed = { 0 };
        List<Map<String, Object>> rows = new ArrayList<>();
        try {
            for (String batch : query.split("(?im)^\\s*GO\\s*$")) {
                if (batch.trim().isEmpty()) continue;
                db = batch(db, batch.trim(), rows, changed);
            }
        } catch (SQLException e) {
            throw new PSException(e.getMessage());
        }
        List<String> out = new ArrayList<>(objs(rows));
        if (stats) out.add(WindowsServerModel.obj(map("IduCount", changed[0], "IduRows", changed[0], "SelectRows", (long) rows.size(), "ExecutionTime", System.currentTimeMillis() - start)));
        return Result.of(out);
    }

    private static final Pattern NAME = Pattern.compile("\\[((?:[^\\]]|\\]\\])*)\\]|(\\w+)");

    private static String name(String text) {
        Matcher m = NAME.matcher(text.trim());
        if (!m.lookingAt()) return text.trim();
        return m.group(1) != null ? m.group(1).replace("]]", "]") : m.group(2);
    }

    private static String literal(String text) {
        String t = text.trim();
        if (t.startsWith("N'")) t = t.substring(1);
        if (t.startsWith("'")) t = t.substring(1, t.lastIndexOf('\''));
        return t.replace("''", "'");
    }

    private static String quote(Object value) {
        return value == null ? "NULL" : "'" + value.toString().replace("'", "''") + "'";
    }

    private Db batch(Db db, String sql, List<Map<String, Object>> rows, long[] changed) throws SQLException {
        Matcher m;
        // Procedures and functions are whole batches; their bodies are kept, not split.
        if ((m = Pattern.compile("(?is)(?:--[^\\n]*\\n|\\s)*(CREATE|ALTER)\\s+(PROCEDURE|PROC|FUNCTION)\\s+(\\[[^\\]]+\\]|[\\w.]+)(.*)").matcher(sql)).matches()) {
            String name = name(m.group(3));
            boolean exists = db.modules.containsKey(name);
            if (m.group(1).equalsIgnoreCase("CREATE") && exists) throw new PSException("There is already an object named '" + name + "' in the database.");
            if (m.group(1).equalsIgnoreCase("ALTER") && !exists) throw new PSException("Cannot alter '" + name + "' because it is not a procedure or function.");
            String type = m.group(2).toUpperCase(Locale.ROOT).startsWith("PROC") ? "P" : m.group(4).matches("(?is).*RETURNS\\s+TABLE.*") ? "IF"
                    : m.group(4).matches("(?is).*RETURNS\\s+@\\w+\\s+TABLE.*") ? "TF" : "FN";
            module(db, type, name, sql.replaceFirst("(?i)^(\\s*(?:--[^\\n]*\\n|\\s)*)ALTER", "$1CREATE"));
            return db;
        }
        for (String statement : split(sql)) db = statement(db, statement, rows, changed);
        return db;
    }

    /** Statements split at semicolons and line ends outside quotes, brackets and parentheses. */
    private static List<String> split(String sql) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        int depth = 0;
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '\'' || c == '"') quote = c;
            else if (c == '[') quote = ']';
            else if (c == '(') depth++;
            else if (c == ')') depth--;
            else if ((c == ';' || c == '\n') && depth == 0) {
                if (b.toString().trim().length() > 0 && (c == ';' || startsStatement(sql.substring(i + 1)))) {
                    out.add(b.toString().trim());
                    b.setLength(0);
                    continue;
                }
            }
            b.append(c);
        }
        if (b.toString().trim().length() > 0) out.add(b.toString().trim());
        return out;
    }

    /** A new line starts a new statement only with one of the statement words of the app's batches. */
    private static boolean startsStatement(String rest) {
        return rest.trim().matches("(?is)(ALTER|BACKUP|RESTORE|USE|GRANT|DENY|DROP|CREATE)\\b.*");
    }

    private Db statement(Db db, String sql, List<Map<String, Object>> rows, long[] changed) throws SQLException {
        Matcher m;
        if ((m = match("USE\\s+(.+)", sql)) != null) return database(name(m.group(1)));
        if ((m = match("sp_who", sql)) != null) {
            rows.addAll(dataRows(sessions));
            return db;
        }
        if ((m = match("kill\\s+(\\d+)", sql)) != null) {
            int spid = Integer.parseInt(m.group(1));
            if (!sessions.removeIf(s -> s.get("spid").equals(spid))) throw new PSException("Process ID " + spid + " is not an active process ID.");
            return db;
        }
        if ((m = match("DBCC SHRINKDATABASE\\s*\\(N?'((?:[^']|'')*)'\\)", sql)) != null) {
            Db target = database(m.group(1).replace("''", "'"));
            if (target.offline) throw new PSException("Database '" + target.name + "' cannot be opened because it is offline.");
            // the data file gives back its free pages, down to the size it was created with; a row tells of each file shrunk (pages of 8 KB)
            double used = used(target), before = target.fileSize;
            target.fileSize = Math.max(used, target.minimumSize);
            if (target.fileSize < before)
                rows.addAll(dataRows(List.of(map("DbId", target.id, "FileId", 1, "CurrentSize", (long) Math.ceil(target.fileSize * 128), "MinimumSize", (long) (target.minimumSize * 128),
                        "UsedPages", (long) Math.ceil(used * 128), "EstimatedPages", (long) Math.ceil(used * 128)))));
            return db;
        }
        if ((m = match("EXEC sp_detach_db\\s+'((?:[^']|'')*)'.*", sql)) != null) {
            Db target = database(m.group(1).replace("''", "'"));
            if (sessions.stream().anyMatch(s -> target.name.equalsIgnoreCase((String) s.get("dbname"))))
                throw new PSException("Cannot detach the database '" + target.name + "' because it is currently in use.");
            databases.remove(target.name);
            // the files stay on the disk, to be attached again
            detached.put(target.mdf, target);
            return db;
        }
        if ((m = match("ALTER DATABASE\\s+(\\[[^\\]]+\\]|\\w+)\\s+MODIFY NAME\\s*=\\s*(.+)", sql)) != null) {
            Db target = database(name(m.group(1)));
            String newName = name(m.group(2));
            if (databases.containsKey(newName)) throw new PSException("The database '" + newName + "' already exists.");
            databases.remove(target.name);
            for (Map<String, Object> s : sessions) if (target.name.equalsIgnoreCase((String) s.get("dbname"))) s.put("dbname", newName);
            target.name = newName;
            databases.put(newName, target);
            return db;
        }
        if ((m = match("ALTER DATABASE\\s+(\\[[^\\]]+\\]|\\w+)\\s+SET\\s+(OFFLINE|ONLINE|SINGLE_USER|MULTI_USER)\\b.*", sql)) != null) {
            Db target = database(name(m.group(1)));
            switch (m.group(2).toUpperCase(Locale.ROOT)) {
                case "OFFLINE": target.offline = true; break;
                case "ONLINE": target.offline = false; break;
                case "SINGLE_USER":
                    target.singleUser = true;
                    sessions.removeIf(s -> target.name.equalsIgnoreCase((String) s.get("dbname")));
                    break;
                default: target.singleUser = false;
            }
            return db;
        }
        if ((m = match("DROP DATABASE\\s+(.+)", sql)) != null) {
            Db target = database(name(m.group(1)));
            if (target.system) throw new PSException("Cannot drop the database '" + target.name + "' because it is a system database.");
            if (sessions.stream().anyMatch(s -> target.name.equalsIgnoreCase((String) s.get("dbname"))))
                throw new PSException("Cannot drop database \"" + target.name + "\" because it is currently in use.");
            databases.remove(target.name);
            target.h2.close();
            model.files.remove(target.mdf.toLowerCase(Locale.ROOT));
            model.files.remove(target.ldf.toLowerCase(Locale.ROOT));
            return db;
        }
        if ((m = match("CREATE DATABASE\\s+(\\[[^\\]]+\\]|\\w+)(.*)", sql)) != null) {
            String name = name(m.group(1));
            if (databases.containsKey(name)) throw new PSException("Database '" + name + "' already exists. Choose a different database name.");
            Matcher file = Pattern.compile("FILENAME\\s*=\\s*N?'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE).matcher(m.group(2));
            String mdf = file.find() ? file.group(1).replace("''", "'") : null, ldf = mdf != null && file.find() ? file.group(1).replace("''", "'") : null;
            if (m.group(2).toUpperCase(Locale.ROOT).contains("FOR ATTACH")) {
                Db target = mdf == null ? null : detached.remove(mdf);
                if (target == null && mdf != null && databases.values().stream().anyMatch(d -> d.mdf.equalsIgnoreCase(mdf)))
                    throw new PSException("Unable to open the physical file \"" + mdf + "\". Operating system error 32: \"32(The process cannot access the file because it is being used by another process.)\".");
                if (target == null) throw new PSException("Unable to open the physical file. Operating system error 2: \"2(The system cannot find the file specified.)\".");
                target.name = name;
                databases.put(name, target);
            } else {
                (ldf == null ? addDatabase(name) : addDatabase(name, mdf, ldf)).owner = model.computerName + "\\" + WindowsServerModel.ADMIN;
            }
            log(errorLog, "spid51", "Starting up database '" + name + "'.", 0);
            return db;
        }
        if ((m = match("BACKUP LOG\\s+(\\[[^\\]]+\\]|\\w+)\\s+TO DISK\\s*=\\s*N?'((?:[^']|'')*)'.*", sql)) != null) {
            backup(database(name(m.group(1))), "L", m.group(2).replace("''", "'"));
            return db;
        }
        if ((m = match("RESTORE (DATABASE|LOG)\\s+(\\[[^\\]]+\\]|\\w+)\\s+FROM DISK\\s*=\\s*N?'((?:[^']|'')*)'\\s+WITH FILE\\s*=\\s*(\\d+).*", sql)) != null) {
            restore(database(name(m.group(2))), m.group(3).replace("''", "'"), Integer.parseInt(m.group(4)));
            return db;
        }
        if (sql.toLowerCase(Locale.ROOT).contains("msdb.dbo.backupset")) {
            m = Pattern.compile("database_name\\s*=\\s*'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE).matcher(sql);
            String dbName = m.find() ? m.group(1).replace("''", "'") : null;
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> b : backups) if (dbName == null || dbName.equalsIgnoreCase((String) b.get("database_name"))) out.add(0, b);
            rows.addAll(dataRows(out));
            return db;
        }
        if ((m = match("xp_enumerrorlogs\\s*(\\d*)", sql)) != null) {
            List<Map<String, Object>> log = "2".equals(m.group(1)) ? agentLog : errorLog;
            String date = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US).format(log.isEmpty() ? new Date() : (Date) log.get(0).get("LogDate"));
            rows.addAll(dataRows(List.of(map("Archive #", 0, "Date", date, "Log File Size (Byte)", 2048 * log.size()))));
            return db;
        }
        if ((m = match("xp_ReadErrorLog\\s+(-?\\d+)\\s*,\\s*(\\d+).*", sql)) != null) {
            List<Map<String, Object>> log = "2".equals(m.group(2)) ? agentLog : errorLog;
            if (Integer.parseInt(m.group(1)) > 0) throw new PSException("xp_readerrorlog() returned error 2, 'The system cannot find the file specified.'");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> e : log) {
                Map<String, Object> row = new LinkedHashMap<>(e);
                if (log == errorLog) row.remove("ErrorLevel");
                out.add(row);
            }
            rows.addAll(dataRows(out));
            return db;
        }
        if ((m = match("msdb\\.dbo\\.sp_(start|update|delete)_job\\s+@job_id\\s*=\\s*'([^']*)'(.*)", sql)) != null) {
            job(m.group(1).toLowerCase(Locale.ROOT), m.group(2), m.group(3));
            return db;
        }
        if (security(sql)) return db;
        if (programmability(db, sql, rows)) return db;
        if ((m = match("sp_rename\\s+'((?:[^']|'')*)'\\s*,\\s*'((?:[^']|'')*)'", sql)) != null) {
            String from = m.group(1).replace("''", "'"), to = m.group(2).replace("''", "'");
            Map<String, Object> module = db.modules.remove(from);
            if (module != null) {
                module.put("name", to);
                module.put("definition", module.get("definition").toString().replace(from, to));
                db.modules.put(to, module);
            } else {
                run(db.h2, "ALTER TABLE \"" + from.replace("\"", "\"\"") + "\" RENAME TO \"" + to.replace("\"", "\"\"") + "\"");
                db.tableCreated.put(to, db.tableCreated.getOrDefault(from, new Date()));
            }
            return db;
        }
        if (db.modules.containsKey(name(sql)) && sql.trim().matches("(?i)(EXEC(UTE)?\\s+)?(\\[[^\\]]+\\]|\\w+)")) {
            Map<String, Object> module = db.modules.get(name(sql.replaceFirst("(?i)^EXEC(UTE)?\\s+", "")));
            Matcher body = Pattern.compile("(?is).*?\\bAS\\s+(?:BEGIN\\s+)?(.*?)(?:\\s+END)?\\s*(?:GO)?\\s*").matcher(module.get("definition").toString());
            if (body.matches()) for (String statement : split(body.group(1))) db = statement(db, statement, rows, changed);
            return db;
        }
        if (db.offline) throw new PSException("Database '" + db.name + "' cannot be opened because it is offline.");
        if (db.h2 == master() && sql.toLowerCase(Locale.ROOT).contains("sys.databases")) refreshDatabasesView();
        try (Statement s = db.h2.createStatement()) {
            if (s.execute(sql)) {
                List<Map<String, Object>> result = rows(s.getResultSet());
                if (sql.toUpperCase(Locale.ROOT).contains("INFORMATION_SCHEMA.COLUMNS"))
                    for (Map<String, Object> row : result) row.put("DATA_TYPE", sqlServerType((String) row.get("DATA_TYPE")));
                rows.addAll(dataRows(result));
            } else {
                changed[0] += Math.max(0, s.getUpdateCount());
                Matcher created = Pattern.compile("(?is)\\s*CREATE TABLE\\s+(\\[[^\\]]+\\]|\\w+).*").matcher(sql);
                if (created.matches()) db.tableCreated.put(name(created.group(1)), new Date());
            }
        }
        return db;
    }

    private static Matcher match(String regex, String sql) {
        Matcher m = Pattern.compile("(?is)\\s*" + regex + "\\s*;?\\s*").matcher(sql);
        return m.matches() ? m : null;
    }

    private static String sqlServerType(String h2Type) {
        if (h2Type == null) return null;
        switch (h2Type.toUpperCase(Locale.ROOT)) {
            case "INTEGER": return "int";
            case "CHARACTER VARYING": return "varchar";
            case "CHARACTER": return "char";
            case "CHARACTER LARGE OBJECT": return "text";
            case "DOUBLE PRECISION": return "float";
            case "TIMESTAMP": return "datetime";
            case "BOOLEAN": return "bit";
            case "BINARY VARYING": return "varbinary";
            default: return h2Type.toLowerCase(Locale.ROOT);
        }
    }

    private void refreshDatabasesView() throws SQLException {
        run(master(), "DELETE FROM sys.databases");
        for (Db d : databases.values())
            run(master(), "INSERT INTO sys.databases VALUES (" + quote(d.name) + ", " + d.id + ", " + (d.offline ? 6 : 0) + ", '" + (d.offline ? "OFFLINE" : "ONLINE") + "', "
                    + (d.singleUser ? 1 : 0) + ", " + (d.system ? 1 : 2) + ", CURRENT_TIMESTAMP)");
    }

    // ---- backups ----

    private void backup(Db db, String kind, String file) {
        int position = 1;
        for (Map<String, Object> b : backups) if (file.equalsIgnoreCase((String) b.get("physical_device_name"))) position++;
        try {
            File script = File.createTempFile("sqlserver-backup", ".sql");
            script.deleteOnExit();
            run(db.h2, "SCRIPT TO '" + script.getPath().replace("'", "''") + "'");
            backupScripts.put(file.toLowerCase(Locale.ROOT) + "#" + position, script.getPath());
        } catch (Exception e) {
            throw new PSException(e.getMessage());
        }
        Date now = new Date();
        if (kind.equals("L")) db.lastLogBackup = now;
        else db.lastBackup = now;
        model.addFile(file, false, "");
        backups.add(map("physical_device_name", file, "device_type", 2, "backup_set_id", backups.size() + 1, "position", position, "name", db.name + "-" + (kind.equals("L") ? "Log" : "Full") + " Database Backup",
                "database_name", db.name, "type", kind, "first_lsn", String.valueOf(37000000000L + backups.size() * 1000), "fork_point_lsn", "37000000000",
                "backup_start_date", now, "backup_finish_date", now, "backup_size", 4_194_304L));
        log(errorLog, "Backup", (kind.equals("L") ? "Log" : "Database") + " backed up. Database: " + db.name + ", file: '" + file + "'.", 0);
    }

    private void restore(Db db, String file, int position) throws SQLException {
        String script = backupScripts.get(file.toLowerCase(Locale.ROOT) + "#" + position);
        if (script == null) throw new PSException("Cannot open backup device '" + file + "'. Operating system error 2(The system cannot find the file specified.).");
        run(db.h2, "DROP ALL OBJECTS");
        run(db.h2, "RUNSCRIPT FROM '" + script.replace("'", "''") + "'");
        log(errorLog, "Backup", "Database was restored: Database: " + db.name + ", file: '" + file + "'.", 0);
    }

    // ---- Agent ----

    private void job(String action, String jobId, String rest) {
        Map<String, Object> job = null;
        for (Map<String, Object> j : jobs) if (j.get("JobID").toString().equalsIgnoreCase(jobId)) job = j;
        if (job == null) throw new PSException("The specified @job_id ('" + jobId + "') does not exist.");
        Date now = new Date();
        switch (action) {
            case "start": {
                if (!"Running".equals(model.service(agent).get("State")))
                    throw new PSException("SQLServerAgent is not currently running so it cannot be notified of this action.");
                job.put("LastRunDate", now);
                for (int step = 1; step >= 0; step--)
                    jobHistory.add(0, map("JobName", job.get("Name"), "JobID", job.get("JobID"), "StepID", step, "StepName", step == 0 ? "(Job outcome)" : "Delete old rows",
                            "RunDate", now, "RunDuration", 1, "RunStatus", 1, "Message", step == 0 ? "The job succeeded. The Job was invoked by User sa." : "Executed as user: sa. The step succeeded.",
                            "Server", model.computerName, "SqlSeverity", 0, "SqlMessageID", 0, "OperatorEmailed", "", "OperatorNetsent", "", "OperatorPaged", "", "RetriesAttempted", 0));
                log(agentLog, "", "Job '" + job.get("Name") + "' started.", 3);
                break;
            }
            case "update": {
                Matcher enabled = Pattern.compile("@enabled\\s*=\\s*(\\d)").matcher(rest);
                if (enabled.find()) job.put("IsEnabled", enabled.group(1).equals("1"));
                Matcher newName = Pattern.compile("@new_name\\s*=\\s*'((?:[^']|'')*)'").matcher(rest);
                if (newName.find()) job.put("Name", newName.group(1).replace("''", "'"));
                job.put("DateLastModified", now);
                break;
            }
            default:
                jobs.remove(job);
        }
    }

    // ---- security ----

    private boolean security(String sql) throws SQLException {
        Matcher m;
        if ((m = match("CREATE LOGIN\\s+(\\[[^\\]]+\\]|\\w+)(\\s+FROM WINDOWS)?\\s+WITH\\s*(.*)", sql)) != null) {
            String name = name(m.group(1));
            if (!rows(master(), "SELECT name FROM sys.server_principals WHERE name = " + quote(name)).isEmpty())
                throw new PSException("The server principal '" + name + "' already exists.");
            String options = m.group(3);
            addLogin(name, m.group(2) != null ? "U" : "S", option(options, "PASSWORD"));
            loginOptions(name, options);
            return true;
        }
        if ((m = match("ALTER LOGIN\\s+(\\[[^\\]]+\\]|\\w+)\\s+WITH NAME\\s*=\\s*(.+)", sql)) != null) {
            run(master(), "UPDATE sys.server_principals SET name = " + quote(name(m.group(2))) + " WHERE name = " + quote(principal(name(m.group(1)), false).get("name")));
            return true;
        }
        if ((m = match("ALTER LOGIN\\s+(\\[[^\\]]+\\]|\\w+)\\s+(ENABLE|DISABLE)", sql)) != null) {
            run(master(), "UPDATE sys.server_principals SET is_disabled = " + (m.group(2).equalsIgnoreCase("DISABLE") ? 1 : 0) + " WHERE name = " + quote(principal(name(m.group(1)), false).get("name")));
            return true;
        }
        if ((m = match("ALTER LOGIN\\s+(\\[[^\\]]+\\]|\\w+)\\s+WITH\\s*(.*)", sql)) != null) {
            String name = (String) principal(name(m.group(1)), false).get("name");
            String password = option(m.group(2), "PASSWORD");
            if (password != null) run(master(), "UPDATE sys.server_principals SET password = " + quote(password) + " WHERE name = " + quote(name));
            loginOptions(name, m.group(2));
            return true;
        }
        if ((m = match("(GRANT|DENY) CONNECT SQL TO\\s+(.+)", sql)) != null) {
            run(master(), "UPDATE sys.server_principals SET deny_login = " + (m.group(1).equalsIgnoreCase("DENY") ? 1 : 0) + " WHERE name = " + quote(principal(name(m.group(2)), false).get("name")));
            return true;
        }
        if ((m = match("CREATE SERVER ROLE\\s+(.+)", sql)) != null) {
            String name = name(m.group(1));
            if (!rows(master(), "SELECT name FROM sys.server_principals WHERE name = " + quote(name)).isEmpty())
                throw new PSException("The server principal '" + name + "' already exists.");
            run(master(), "INSERT INTO sys.server_principals (name, principal_id, type, type_desc, is_disabled, is_fixed_role, owning_principal_id) VALUES ("
                    + quote(name) + ", " + (++nextPrincipalId) + ", 'R', 'SERVER_ROLE', 0, 0, 1)");
            return true;
        }
        if ((m = match("DROP SERVER ROLE\\s+(.+)", sql)) != null) {
            Map<String, Object> role = principal(name(m.group(1)), true);
            if (Boolean.TRUE.equals(role.get("is_fixed_role"))) throw new PSException("Cannot drop the server role '" + role.get("name") + "', because it is a fixed server role.");
            run(master(), "DELETE FROM sys.server_principals WHERE principal_id = " + role.get("principal_id"));
            run(master(), "DELETE FROM sys.server_role_members WHERE role_principal_id = " + role.get("principal_id"));
            return true;
        }
        if ((m = match("ALTER SERVER ROLE\\s+(\\[[^\\]]+\\]|\\w+)\\s+WITH NAME\\s*=\\s*(.+)", sql)) != null) {
            run(master(), "UPDATE sys.server_principals SET name = " + quote(name(m.group(2))) + " WHERE principal_id = " + principal(name(m.group(1)), true).get("principal_id"));
            return true;
        }
        if ((m = match("ALTER SERVER ROLE\\s+(\\[[^\\]]+\\]|\\w+)\\s+(ADD|DROP) MEMBER\\s+(.+)", sql)) != null) {
            Object role = principal(name(m.group(1)), true).get("principal_id");
            List<Map<String, Object>> member = rows(master(), "SELECT principal_id FROM sys.server_principals WHERE name = " + quote(name(m.group(3))));
            if (member.isEmpty()) throw new PSException("Cannot add the principal '" + name(m.group(3)) + "', because it does not exist or you do not have permission.");
            Object id = member.get(0).get("principal_id");
            run(master(), "DELETE FROM sys.server_role_members WHERE role_principal_id = " + role + " AND member_principal_id = " + id);
            if (m.group(2).equalsIgnoreCase("ADD")) run(master(), "INSERT INTO sys.server_role_members VALUES (" + role + ", " + id + ")");
            return true;
        }
        if ((m = match("(CREATE|ALTER) CREDENTIAL\\s+(\\[[^\\]]+\\]|\\w+)\\s+WITH IDENTITY\\s*=\\s*('(?:[^']|'')*')(?:\\s*,\\s*SECRET\\s*=\\s*'(?:[^']|'')*')?", sql)) != null) {
            String name = name(m.group(2));
            boolean exists = !rows(master(), "SELECT name FROM sys.credentials WHERE name = " + quote(name)).isEmpty();
            if (m.group(1).equalsIgnoreCase("CREATE")) {
                if (exists) throw new PSException("The credential with name \"" + name + "\" already exists.");
                run(master(), "INSERT INTO sys.credentials VALUES (" + (++nextPrincipalId) + ", " + quote(name) + ", " + quote(literal(m.group(3))) + ", CURRENT_TIMESTAMP)");
            } else {
                if (!exists) throw new PSException("Cannot alter the credential '" + name + "', because it does not exist or you do not have permission.");
                run(master(), "UPDATE sys.credentials SET credential_identity = " + quote(literal(m.group(3))) + " WHERE name = " + quote(name));
            }
            return true;
        }
        if ((m = match("DROP CREDENTIAL\\s+(.+)", sql)) != null) {
            if (run(master(), "DELETE FROM sys.credentials WHERE name = " + quote(name(m.group(1)))) == 0)
                throw new PSException("Cannot drop the credential '" + name(m.group(1)) + "', because it does not exist or you do not have permission.");
            return true;
        }
        return false;
    }

    /** A value of a WITH list: PASSWORD = '...', DEFAULT_DATABASE = [db], CHECK_POLICY = ON. */
    private static String option(String options, String key) {
        Matcher m = Pattern.compile("(?i)\\b" + key + "\\s*=\\s*('(?:[^']|'')*'|\\[[^\\]]+\\]|\\w+)").matcher(options);
        if (!m.find()) return null;
        String v = m.group(1);
        return v.startsWith("'") ? literal(v) : name(v);
    }

    private void loginOptions(String name, String options) throws SQLException {
        String[][] keys = { { "DEFAULT_DATABASE", "default_database_name" }, { "DEFAULT_LANGUAGE", "default_language_name" }, { "CHECK_POLICY", "check_policy" },
                { "CHECK_EXPIRATION", "check_expiration" } };
        for (String[] key : keys) {
            String v = option(options, key[0]);
            if (v == null) continue;
            if (key[0].equals("DEFAULT_DATABASE")) database(v);
            String value = key[0].startsWith("CHECK") ? (v.equalsIgnoreCase("ON") ? "1" : "0") : quote(v);
            run(master(), "UPDATE sys.server_principals SET " + key[1] + " = " + value + " WHERE name = " + quote(name));
        }
        run(master(), "UPDATE sys.server_principals SET must_change = " + (options.toUpperCase(Locale.ROOT).contains("MUST_CHANGE") ? 1 : 0) + " WHERE name = " + quote(name));
    }

    // ---- procedures and functions ----

    private boolean programmability(Db db, String sql, List<Map<String, Object>> rows) {
        Matcher m;
        if ((m = match("Select \\[?Name\\]? from (sysobjects|sys\\.all_objects) where type = 'P'.*", sql)) != null) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> mod : db.modules.values()) if (mod.get("type").equals("P")) out.add(map("Name", mod.get("name")));
            if (m.group(1).equalsIgnoreCase("sys.all_objects")) out.add(map("Name", "sp_who"));
            rows.addAll(dataRows(out));
            return true;
        }
        if ((m = match("Select Name, object_id from sys\\.objects where type in \\((.*)\\)", sql)) != null) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> mod : db.modules.values())
                if (m.group(1).toUpperCase(Locale.ROOT).contains("'" + mod.get("type") + "'")) out.add(map("Name", mod.get("name"), "object_id", mod.get("object_id")));
            rows.addAll(dataRows(out));
            return true;
        }
        if ((m = match("sp_helptext\\s+'((?:[^']|'')*)'", sql)) != null) {
            Map<String, Object> mod = db.modules.get(m.group(1).replace("''", "'"));
            if (mod == null) throw new PSException("The object '" + m.group(1) + "' does not exist in database '" + db.name + "' or is invalid for this operation.");
            List<Map<String, Object>> out = new ArrayList<>();
            for (String line : mod.get("definition").toString().split("\n", -1)) out.add(map("Text", line));
            rows.addAll(dataRows(out));
            return true;
        }
        if ((m = match("select \\* from sys\\.sql_modules where object_id = '?(\\d+)'?", sql)) != null) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> mod : db.modules.values())
                if (mod.get("object_id").toString().equals(m.group(1))) out.add(map("object_id", mod.get("object_id"), "definition", mod.get("definition"), "uses_ansi_nulls", true));
            rows.addAll(dataRows(out));
            return true;
        }
        if ((m = match("DROP (PROCEDURE|FUNCTION)\\s+(.+)", sql)) != null) {
            Map<String, Object> mod = db.modules.get(name(m.group(2)));
            boolean procedure = m.group(1).equalsIgnoreCase("PROCEDURE");
            if (mod == null || procedure != mod.get("type").equals("P"))
                throw new PSException("Cannot drop the " + m.group(1).toLowerCase(Locale.ROOT) + " '" + name(m.group(2)) + "', because it does not exist or you do not have permission.");
            db.modules.remove(name(m.group(2)));
            return true;
        }
        return false;
    }

    // ---- rows ----

    private static int run(Connection c, String sql) {
        try (Statement s = c.createStatement()) {
            s.execute(sql);
            return s.getUpdateCount();
        } catch (SQLException e) {
            throw new PSException(e.getMessage());
        }
    }

    private static List<Map<String, Object>> rows(Connection c, String sql) {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            return rows(rs);
        } catch (SQLException e) {
            throw new PSException(e.getMessage());
        }
    }

    private static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> out = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                if (v instanceof Short || v instanceof Byte) v = ((Number) v).intValue();
                else if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) v = new Date(((Date) v).getTime());
                else if (v instanceof java.time.temporal.TemporalAccessor) v = v.toString();
                else if (v instanceof BigDecimal) v = ((BigDecimal) v).toPlainString();
                else if (v instanceof Float) v = ((Float) v).doubleValue();
                row.put(md.getColumnLabel(i), v);
            }
            out.add(row);
        }
        return out;
    }

    /** Rows as Invoke-Sqlcmd's DataRows: a NULL is a DBNull, an object whose ToString is empty. */
    private static List<Map<String, Object>> dataRows(List<Map<String, Object>> rows) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("ToString", "System.Data.DataRow");
            for (Map.Entry<String, Object> e : row.entrySet()) r.put(e.getKey(), e.getValue() == null ? new Str("") : e.getValue());
            out.add(r);
        }
        return out;
    }

    private static String[] columns(String list) {
        String[] names = list.split(",");
        for (int i = 0; i < names.length; i++) names[i] = names[i].trim();
        return names;
    }
}
