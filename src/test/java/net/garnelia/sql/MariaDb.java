package net.garnelia.sql;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

/**
 * The MariaDB server the MySQL screens are tested against: Debian's mariadb-server on 127.0.0.1.
 * A server already listening on the port (started by .ci/run) is used as it is; else one is made
 * with mariadb-install-db in a temporary folder and started with mariadbd. Either way the test user
 * exists with every privilege, and log_output is TABLE for the log screens.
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
        File dir = new File(System.getProperty("java.io.tmpdir"), "garnelia-mariadb-" + PORT);
        File data = new File(dir, "data");
        String socket = new File(dir, "mysqld.sock").getPath();
        if (!new File(data, "mysql").isDirectory()) {
            data.mkdirs();
            run("mariadb-install-db", "--user=root", "--datadir=" + data, "--skip-test-db", "--auth-root-authentication-method=socket");
        }
        new ProcessBuilder("mariadbd", "--user=root", "--datadir=" + data, "--socket=" + socket, "--port=" + PORT,
                "--bind-address=" + HOST, "--pid-file=" + new File(dir, "mysqld.pid"), "--log-error=" + new File(dir, "error.log"))
                .redirectErrorStream(true).redirectOutput(new File(dir, "mariadbd.out")).start();
        long end = System.currentTimeMillis() + 30000;
        while (!listening()) {
            if (System.currentTimeMillis() > end) throw new IOException("mariadbd did not start; see " + dir);
            Thread.sleep(200);
        }
        run("mariadb", "--socket=" + socket, "-uroot", "-e",
                "CREATE USER IF NOT EXISTS '" + USER + "'@'%' IDENTIFIED BY '" + PASSWORD + "'; GRANT ALL PRIVILEGES ON *.* TO '" + USER + "'@'%' WITH GRANT OPTION;");
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
            throw new IOException(String.join(" ", command) + " failed: " + out);
    }
}
