/*
 * Runs the plugin on a MySQL-compatible server instead of SQLite and reads the stored rows back
 * with direct JDBC queries. Before each test the base class's server is stopped, the test database
 * is dropped and recreated, and the plugin is started again with config edits that point it at
 * that database. The tests cover a deposit and a loan made through the menus, upserts that must
 * keep one row per key, and the atomic daily earning and withdrawal caps.
 */
package cz.midelin.database;

import cz.midelin.PluginTestBase;
import cz.midelin.standin.StandinPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The plug-in on a real MariaDB/MySQL server; .ci/run starts it and hands its settings over in MIDELIN_MYSQL_*.
 * Skipped when MIDELIN_MYSQL_HOST is not set.
 */
class DatabaseMySQLTest extends PluginTestBase {

    /**
     * Each setting falls back to a default when its variable is unset or empty.
     */
    private static final String HOST = env("MIDELIN_MYSQL_HOST", "localhost");
    private static final String PORT = env("MIDELIN_MYSQL_PORT", "3306");
    private static final String NAME = env("MIDELIN_MYSQL_DATABASE", "midelin_test");
    private static final String USER = env("MIDELIN_MYSQL_USER", "midelin");
    private static final String PASSWORD = env("MIDELIN_MYSQL_PASSWORD", "midelin");

    private Database db;

    private static String env(String key, String fallback) {
        String value = System.getenv(key);
        return value == null || value.isEmpty() ? fallback : value;
    }

    @BeforeEach
    void startOnMySQL() throws IOException, SQLException {
        // The host is read here with an empty fallback, so the default of localhost above cannot
        // hide an unset variable.
        assumeTrue(!env("MIDELIN_MYSQL_HOST", "").isEmpty(), "MIDELIN_MYSQL_HOST is not set");
        // Stops the SQLite server the base class started, so start below can enable the plugin
        // again in the same folder.
        server.shutdown();
        // Connecting without a database name allows the test database to be dropped and recreated,
        // so each test begins with empty tables.
        try (Connection conn = connect(""); Statement stmt = conn.createStatement()) {
            stmt.execute("DROP DATABASE IF EXISTS " + NAME);
            stmt.execute("CREATE DATABASE " + NAME);
        }
        // Each pair rewrites one line of the default config. start fails if a "from" text is
        // absent, so the defaults must still read exactly like this.
        start("type: sqlite", "type: mysql", "host: localhost", "host: " + HOST, "port: 3306", "port: " + PORT,
                "database: midelin", "database: " + NAME, "username: midelin", "username: " + USER,
                "password: ''", "password: '" + PASSWORD + "'");
        db = plugin.getDatabase();
        assertInstanceOf(DatabaseMySQL.class, db);
    }

    private static Connection connect(String database) throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + database, USER, PASSWORD);
    }

    private static double query(String sql) throws SQLException {
        try (Connection conn = connect(NAME); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            // Returns the first column of the first row as a double, or -1 when no row exists, so
            // a missing row fails any equality check.
            return rs.next() ? rs.getDouble(1) : -1;
        }
    }

    @Test
    void depositAndLoanAreStoredInMySQL() throws SQLException {
        StandinPlayer steve = join("Steve", 1_000_000);
        server.dispatchCommand(steve, "/bank");
        server.click(steve, 12);
        // The wallet goes 1000000 − 250000 deposited + 50000 borrowed = 800000. The 50000 loan is
        // expected to be stored with 55000 of remaining debt.
        prompt(steve, 11, "250000");
        server.dispatchCommand(steve, "/bank");
        server.click(steve, 10);
        prompt(steve, 13, "50000");

        // UUIDs are stored as text, so the value is quoted into the SQL.
        String uuid = "'" + steve.getUniqueId() + "'";
        assertEquals(250_000, query("SELECT bank_balance FROM players WHERE uuid=" + uuid));
        assertEquals(55_000, query("SELECT remaining_debt FROM loans WHERE active=1 AND player_uuid=" + uuid));
        assertEquals(2, query("SELECT COUNT(*) FROM transactions WHERE type IN ('deposit', 'loan_taken') AND player_uuid=" + uuid));
        assertEquals(800_000, vault(steve));
        server.dispatchCommand(steve, "/bank");
        assertEquals("Your balance\nBank: 250000 CZK\nWallet: 800000 CZK", slot(steve, 0));
    }

    @Test
    void upsertsKeepOneRowAndTheNewValues() throws SQLException {
        UUID uuid = join("Alex", 0).getUniqueId();
        db.setPortfolio(uuid, "IRON", 3, 1000);
        // A second write for the same player and stock must replace the shares and average price
        // rather than add a row.
        db.setPortfolio(uuid, "IRON", 5, 1200);
        assertEquals(5, db.getPortfolioShares(uuid, "IRON"));
        assertEquals(1200, db.getPortfolioAvgPrice(uuid, "IRON"));
        assertEquals(1, query("SELECT COUNT(*) FROM portfolios WHERE stock_id='IRON'"));
        db.setPortfolio(uuid, "FARM", 2, 500);
        assertEquals(Set.of("IRON", "FARM"), db.getAllPortfolios().get(uuid).keySet());

        db.setLastProcessedDay(4);
        db.setLastProcessedDay(7);
        assertEquals(7, db.getLastProcessedDay());
        assertEquals(1, query("SELECT COUNT(*) FROM server_state WHERE key_name='last_processed_day'"));

        // The arguments are the earned sum and the window start. Two writes with starts 1 and 2
        // show that the newer values replace the old row.
        db.setDailyEarned(uuid, 100, 1);
        db.setDailyEarned(uuid, 300, 2);
        assertEquals(300, db.getDailyEarned(uuid));
        assertEquals(2, db.getDailyEarnedSince(uuid));
    }

    @Test
    void dailyEarningsAndWithdrawalsAreCapped() {
        UUID uuid = join("Alex", 0).getUniqueId();
        // 300000 fits under 500000, the next 300000 is cut to the 200000 that is left, and after
        // that nothing fits.
        assertEquals(300_000, db.earnDailyAtomic(uuid, 300_000, 500_000));
        assertEquals(200_000, db.earnDailyAtomic(uuid, 300_000, 500_000));
        assertEquals(0, db.earnDailyAtomic(uuid, 1, 500_000));
        // Backdating the window start by exactly one day expires it, so the next earning counts
        // from zero.
        db.setDailyEarned(uuid, 500_000, System.currentTimeMillis() - 86_400_000L);
        assertEquals(100, db.earnDailyAtomic(uuid, 100, 500_000), "a new 24 h window starts from zero");

        // A second 100000 would bring the total to 200000, over the 150000 limit, so 0 is granted.
        // Unlike earnings, a withdrawal is not partly granted.
        assertEquals(100_000, db.withdrawDailyAtomic(uuid, 100_000, 150_000));
        assertEquals(0, db.withdrawDailyAtomic(uuid, 100_000, 150_000));
        assertEquals(100_000, db.getDailyWithdrawn(uuid));
        // A limit of 0 turns the cap off, even though 100000 has already been withdrawn today.
        assertEquals(100_000, db.withdrawDailyAtomic(uuid, 100_000, 0), "no limit");
    }
}
