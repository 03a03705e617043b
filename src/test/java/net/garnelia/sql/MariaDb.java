package net.garnelia.sql;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

/**
 * The MariaDB server the MySQL screens are tested against: Debian's mariadb-server on 127.0.0.1.
 * A server already listening on the port (e.g. the package's own service) is used as it is; else one
 * is made with mariadb-install-db in a temporary folder of the run and started with mariadbd. Either
 * way the test user exists with every privilege, and log_output is TABLE for the log screens.
 */
public final class MariaDb {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = Integer.getInteger("mariadb.port", 3306);
    public static final String USER = "garnelia";
    public static final String PASSWORD = "Garnelia-Test-1";

    private MariaDb() {
    }

    public static synchronized void ensureRunning() throws Exception {
        if (!listening()) start();
        else if (!canLogIn()) createUser(null); // e.g. Debian's own service, root by its socket
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("SET GLOBAL log_output='TABLE'");
        }
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/information_schema?connectTimeout=10000", USER, PASSWORD);
    }

    public static void execute(String... statements) throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            for (String sql : statements) s.execute(sql);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void start() throws Exception {
        // A folder of this run's own, so that runs side by side never share a data dir; the server
        // stops and the folder goes when the test JVM ends.
        File dir = Files.createTempDirectory("garnelia-mariadb-").toFile();
        File data = new File(dir, "data");
        String socket = new File(dir, "mysqld.sock").getPath();
        data.mkdirs();
        run("mariadb-install-db", "--no-defaults", "--user=root", "--datadir=" + data, "--skip-test-db", "--auth-root-authentication-method=socket");
        Process server = new ProcessBuilder("mariadbd", "--no-defaults", "--user=root", "--datadir=" + data, "--socket=" + socket,
                "--port=" + PORT, "--bind-address=" + HOST, "--pid-file=" + new File(dir, "mysqld.pid"), "--log-error=" + new File(dir, "error.log"))
                .redirectErrorStream(true).redirectOutput(new File(dir, "mariadbd.out")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.destroy();
            try {
                server.waitFor(30, TimeUnit.SECONDS);
                run("rm", "-rf", dir.getPath());
            } catch (Exception ignored) {
            }
        }));
        long end = System.currentTimeMillis() + 30000;
        while (!listening()) {
            if (!server.isAlive() || System.currentTimeMillis() > end) throw new IOException("mariadbd did not start; see " + dir);
            Thread.sleep(200);
        }
        createUser(socket);
    }

    private static boolean canLogIn() {
        try (Connection c = connect()) {
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /** Makes the test user as root over the server's socket (the package's default one when null). */
    private static void createUser(String socket) throws Exception {
        String sql = "CREATE USER IF NOT EXISTS '" + USER + "'@'%' IDENTIFIED BY '" + PASSWORD + "'; GRANT ALL PRIVILEGES ON *.* TO '" + USER + "'@'%' WITH GRANT OPTION;";
        if (socket == null) run("mariadb", "-uroot", "-e", sql);
        else run("mariadb", "--socket=" + socket, "-uroot", "-e", sql);
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
            throw new IOException(String.join(" ", command) + " failed: " + out);
    }
}
