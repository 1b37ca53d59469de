/*
 * Stores the plugin's economy data in one SQLite file and implements the Database interface over
 * it. The data covers player balances and trust, loans and repayments, two investment kinds,
 * monkey membership, stocks and portfolios, the current event, server counters, a transaction log
 * and daily earning and withdrawal limits. Each database call opens its own JDBC connection
 * through getConnection and closes it again, so the file is the only state shared between calls.
 * init() should run first, because the other methods assume its tables exist. Every SQLException
 * is caught and becomes a log line and/or a default result (0, false, null or an empty
 * collection), so callers cannot tell a failure from missing data.
 */
package cz.midelin.database;

import cz.midelin.MideLinPlugin;
import cz.midelin.model.Loan;
import cz.midelin.model.Stock;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * SQLite Database implementation that holds no connection between calls. Multi-step updates are
 * grouped in explicit transactions only in adjustBankBalance, earnDailyAtomic and
 * withdrawDailyAtomic; every other write commits on its own.
 */
public class DatabaseSQLite implements Database {
    /**
     * Used here only for its logger and, through the class, for the DAY_MILLIS constant used by
     * the daily limits.
     */
    private final MideLinPlugin plugin;
    /**
     * Path of the SQLite database file; it is turned into a jdbc:sqlite URL on every connection.
     */
    private final File file;

    /**
     * Only stores its arguments; nothing touches the file until a method calls getConnection.
     */
    public DatabaseSQLite(MideLinPlugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
    }

    /**
     * Opens a new connection to the file on each call with no pooling, so callers must close it;
     * every caller here does so with try-with-resources.
     */
    private Connection getConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    @Override
    public void init() {
        // Creates every table if it is missing and adds later columns to older databases. All
        // statements share one connection and one Statement, and each statement commits on its
        // own, so a failure partway leaves the earlier tables in place.
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            // WAL mode allows concurrent reads and writes
            stmt.execute("PRAGMA journal_mode=WAL");
            stmt.execute("PRAGMA foreign_keys=ON");

            // One row per player UUID holds the bank balance, trust points, blacklist flag, monkey
            // membership with its last payout day, and both investment slots; the flags are 0/1
            // integers.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS players (
                    uuid VARCHAR(36) PRIMARY KEY,
                    bank_balance DOUBLE DEFAULT 0.0,
                    trust_points DOUBLE DEFAULT 0.0,
                    blacklisted INTEGER DEFAULT 0,
                    monkey_member INTEGER DEFAULT 0,
                    monkey_last_payout_day INTEGER DEFAULT 0,
                    dzin_principal DOUBLE DEFAULT 0.0,
                    dzin_earnings DOUBLE DEFAULT 0.0,
                    dzin_active INTEGER DEFAULT 0,
                    estate_principal DOUBLE DEFAULT 0.0,
                    estate_earnings DOUBLE DEFAULT 0.0,
                    estate_active INTEGER DEFAULT 0,
                    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
                )
            """);

            // Loans belong to a player row by UUID; active=1 marks the loan the getters return,
            // and closing a loan only sets active to 0, so rows are never deleted.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS loans (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    player_uuid VARCHAR(36) NOT NULL,
                    amount DOUBLE NOT NULL,
                    interest_rate DOUBLE NOT NULL,
                    total_amount DOUBLE NOT NULL,
                    remaining_debt DOUBLE NOT NULL DEFAULT 0.0,
                    installment_amount DOUBLE NOT NULL DEFAULT 0.0,
                    total_installments INTEGER NOT NULL DEFAULT 0,
                    paid_installments INTEGER DEFAULT 0,
                    remaining_days INTEGER DEFAULT 0,
                    next_due_day INTEGER DEFAULT 0,
                    active INTEGER DEFAULT 1,
                    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                    FOREIGN KEY (player_uuid) REFERENCES players(uuid)
                )
            """);

            // Migrate old loan schema: add remaining_debt/remaining_days if missing
            stmt.execute("SELECT COUNT(*) FROM loans LIMIT 1");
            // SQLite raises an error when ADD COLUMN names a column that already exists, and the
            // empty catch turns that into a no-op, so init can run on every start against old and
            // new schemas alike.
            try { stmt.execute("ALTER TABLE loans ADD COLUMN remaining_debt DOUBLE NOT NULL DEFAULT 0.0"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE loans ADD COLUMN remaining_days INTEGER DEFAULT 0"); } catch (SQLException ignored) {}
            // Runs on every init, so any active loan whose remaining_debt is exactly 0.0 is set
            // back to its total_amount.
            stmt.execute("UPDATE loans SET remaining_debt = total_amount WHERE remaining_debt = 0.0 AND active = 1");
            // Gives active loans a remaining_days of 1 where it is still 0; createLoan and
            // updateLoan also always write 1 to this column.
            stmt.execute("UPDATE loans SET remaining_days = 1 WHERE remaining_days = 0 AND active = 1");
            // Adds the two day markers used by the loan penalty and default getters and setters
            // near the end of this class; older rows read them as 0.
            try { stmt.execute("ALTER TABLE loans ADD COLUMN last_penalty_day INTEGER DEFAULT 0"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE loans ADD COLUMN default_start_day INTEGER DEFAULT 0"); } catch (SQLException ignored) {}

            // A ban is simply the presence of a row for the UUID, kept apart from the blacklisted
            // flag in players.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS bank_bans (
                    player_uuid VARCHAR(36) PRIMARY KEY,
                    banned_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
                )
            """);

            // The primary key on check_uuid allows one row per check, which is what
            // setCheckRedeemed's INSERT OR IGNORE relies on to keep the first redeemer.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS redeemed_checks (
                    check_uuid VARCHAR(36) PRIMARY KEY,
                    redeemer_uuid VARCHAR(36) NOT NULL,
                    redeemed_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
                )
            """);

            // Repayment history per loan; the rows are only summed by getTotalRepaid and are not
            // linked to the loan's remaining_debt.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS repayments (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    loan_id INTEGER NOT NULL,
                    player_uuid VARCHAR(36) NOT NULL,
                    amount DOUBLE NOT NULL,
                    paid_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                    FOREIGN KEY (loan_id) REFERENCES loans(id)
                )
            """);

            // Stock prices are stored per id, with a name column for each of four languages and
            // prev_price kept next to current_price.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS stocks (
                    id VARCHAR(50) PRIMARY KEY,
                    name_cs VARCHAR(100),
                    name_en VARCHAR(100),
                    name_fr VARCHAR(100),
                    name_de VARCHAR(100),
                    base_price DOUBLE NOT NULL,
                    current_price DOUBLE NOT NULL,
                    prev_price DOUBLE DEFAULT 0.0,
                    volatility DOUBLE DEFAULT 0.1
                )
            """);

            // Migrate old stocks table: add prev_price/name_fr/name_de if missing
            stmt.execute("SELECT COUNT(*) FROM stocks LIMIT 1");
            // Same repeatable column migration as for loans: an existing column makes ALTER fail
            // and the error is ignored.
            try { stmt.execute("ALTER TABLE stocks ADD COLUMN prev_price DOUBLE DEFAULT 0.0"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE stocks ADD COLUMN name_fr VARCHAR(100)"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE stocks ADD COLUMN name_de VARCHAR(100)"); } catch (SQLException ignored) {}
            // Runs on every init, so a stock whose prev_price is exactly 0.0 gets its current
            // price copied there.
            stmt.execute("UPDATE stocks SET prev_price = current_price WHERE prev_price = 0.0");

            // The UNIQUE pair of player and stock is what setPortfolio's ON CONFLICT upsert
            // targets, so a player holds at most one row per stock.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS portfolios (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    player_uuid VARCHAR(36) NOT NULL,
                    stock_id VARCHAR(50) NOT NULL,
                    shares INTEGER DEFAULT 0,
                    avg_buy_price DOUBLE DEFAULT 0.0,
                    UNIQUE(player_uuid, stock_id),
                    FOREIGN KEY (player_uuid) REFERENCES players(uuid),
                    FOREIGN KEY (stock_id) REFERENCES stocks(id)
                )
            """);

            // The table has no uniqueness rule of its own; setActiveEvent keeps it at one row by
            // deleting everything before each insert.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS active_event (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    event_type VARCHAR(50) NOT NULL,
                    expiry_day INTEGER NOT NULL
                )
            """);

            // Key-value store for long counters; the primary key on key is what setServerState's
            // ON CONFLICT upsert depends on.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS server_state (
                    key VARCHAR(50) PRIMARY KEY,
                    value INTEGER NOT NULL
                )
            """);

            // Tabulka transakcí
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS transactions (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    player_uuid VARCHAR(36) NOT NULL,
                    type VARCHAR(50) NOT NULL,
                    amount DOUBLE NOT NULL,
                    description VARCHAR(255),
                    created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
                )
            """);

            // přidáme sloupce reverted a revert_note pokud chybí
            try { stmt.execute("ALTER TABLE transactions ADD COLUMN reverted INTEGER DEFAULT 0"); } catch (SQLException ignored) {}
            try { stmt.execute("ALTER TABLE transactions ADD COLUMN revert_note VARCHAR(255)"); } catch (SQLException ignored) {}

            // Daily earnings tracking
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS daily_earnings (
                    player_uuid VARCHAR(36) PRIMARY KEY,
                    earned_since BIGINT NOT NULL,
                    total_earned DOUBLE NOT NULL
                )
            """);

            // Daily withdrawal tracking
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS daily_withdrawals (
                    player_uuid VARCHAR(36) PRIMARY KEY,
                    withdrawn_since BIGINT NOT NULL,
                    total_withdrawn DOUBLE NOT NULL
                )
            """);

        } catch (SQLException e) {
            // The failure is only logged, so the plugin keeps running and later queries fall back
            // to their defaults if tables are missing.
            plugin.getLogger().severe("Failed to initialize SQLite: " + e.getMessage());
        }
    }

    /**
     * Nothing to release, because no connection outlives the method that opened it.
     */
    @Override public void close() {}

    // ── Players ──────────────────────────────────────────────────────────────
    private void ensurePlayer(UUID uuid) {
        // Check-then-insert over two connections; createPlayer's INSERT OR IGNORE makes a second
        // insert for the same UUID harmless. If playerExists hits an SQL error it reports false,
        // which simply triggers that harmless insert.
        if (!playerExists(uuid)) createPlayer(uuid);
    }

    @Override
    public void createPlayer(UUID uuid) {
        // Inserts a row with only the UUID, so every other column takes its table default (0
        // balances, flags off).
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT OR IGNORE INTO players (uuid) VALUES (?)")) {
            ps.setString(1, uuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("createPlayer error: " + e.getMessage());
        }
    }

    @Override
    public boolean playerExists(UUID uuid) {
        // Any SQL error is reported as false rather than logged.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM players WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            return ps.executeQuery().next();
        } catch (SQLException e) { return false; }
    }

    @Override
    public double getBankBalance(UUID uuid) {
        ensurePlayer(uuid);
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT bank_balance FROM players WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            // After ensurePlayer the row should exist, but a missing row or an SQL error both read
            // as 0.0 without a log line.
            return rs.next() ? rs.getDouble("bank_balance") : 0.0;
        } catch (SQLException e) { return 0.0; }
    }

    @Override
    public void setBankBalance(UUID uuid, double balance) {
        // Overwrites the balance outright; use adjustBankBalance for a relative change made in one
        // transaction.
        ensurePlayer(uuid);
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE players SET bank_balance=? WHERE uuid=?")) {
            ps.setDouble(1, balance);
            ps.setString(2, uuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("setBankBalance error: " + e.getMessage());
        }
    }

    @Override
    public double adjustBankBalance(UUID uuid, double delta) {
        ensurePlayer(uuid);
        try (Connection conn = getConnection()) {
            // Turning off auto-commit puts the UPDATE and the SELECT in one transaction, so the
            // returned balance is the one this delta produced. For example, 100.0 plus a delta of
            // -30.0 returns 70.0.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE players SET bank_balance=bank_balance+? WHERE uuid=?")) {
                ps.setDouble(1, delta); ps.setString(2, uuid.toString()); ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT bank_balance FROM players WHERE uuid=?")) {
                ps.setString(1, uuid.toString());
                ResultSet rs = ps.executeQuery();
                double newBalance = rs.next() ? rs.getDouble("bank_balance") : 0.0;
                // Commit happens only after the new balance is read; on an exception before this
                // point the connection closes without a commit.
                conn.commit();
                return newBalance;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("adjustBankBalance error: " + e.getMessage());
            // On failure the method reads the balance again over a fresh connection, so the caller
            // gets the stored value, which may not include this delta.
            return getBankBalance(uuid);
        }
    }

    @Override
    public double getTrustPoints(UUID uuid) {
        ensurePlayer(uuid);
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT trust_points FROM players WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getDouble("trust_points") : 0.0;
        } catch (SQLException e) { return 0.0; }
    }

    @Override
    public void setTrustPoints(UUID uuid, double points) {
        ensurePlayer(uuid);
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE players SET trust_points=? WHERE uuid=?")) {
            ps.setDouble(1, points);
            ps.setString(2, uuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("setTrustPoints error: " + e.getMessage());
        }
    }

    @Override
    public void addTrustPoints(UUID uuid, double points) {
        // Read-modify-write over two separate connections with no transaction around them; for
        // example, 5.0 stored plus 2.5 writes 7.5.
        setTrustPoints(uuid, getTrustPoints(uuid) + points);
    }

    @Override
    public boolean isBlacklisted(UUID uuid) {
        ensurePlayer(uuid);
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT blacklisted FROM players WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            // Only a stored value of exactly 1 counts as blacklisted; a missing row or an SQL
            // error gives false.
            return rs.next() && rs.getInt("blacklisted") == 1;
        } catch (SQLException e) { return false; }
    }

    @Override
    public void setBlacklisted(UUID uuid, boolean blacklisted) {
        ensurePlayer(uuid);
        // Stores the boolean as 1 or 0 to match the INTEGER column that isBlacklisted compares
        // against 1.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE players SET blacklisted=? WHERE uuid=?")) {
            ps.setInt(1, blacklisted ? 1 : 0);
            ps.setString(2, uuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("setBlacklisted error: " + e.getMessage());
        }
    }

    // ── Loans ────────────────────────────────────────────────────────────────
    @Override
    public int createLoan(Loan loan) {
        // Inserts a new loan and returns its generated id, or -1 when the insert fails or no key
        // comes back. It does not ensure a player row first.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO loans (player_uuid, amount, interest_rate, total_amount, remaining_debt, remaining_days, next_due_day) VALUES (?,?,?,?,?,?,?)",
                     Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, loan.playerUuid().toString());
            ps.setDouble(2, loan.amount());
            ps.setDouble(3, loan.interestRate());
            ps.setDouble(4, loan.totalAmount());
            ps.setDouble(5, loan.remainingDebt());
            // remaining_days is always written as 1 here, whatever the Loan holds.
            ps.setInt(6, 1);
            ps.setLong(7, loan.nextDueDay());
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            // With RETURN_GENERATED_KEYS, the first key column holds the AUTOINCREMENT id of the
            // inserted row.
            return keys.next() ? keys.getInt(1) : -1;
        } catch (SQLException e) {
            plugin.getLogger().severe("createLoan error: " + e.getMessage());
            return -1;
        }
    }

    @Override
    public Loan getActiveLoan(UUID playerUuid) {
        // Returns the player's active loan or null; LIMIT 1 means that if several active rows
        // exist, only one of them is returned, in no defined order.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT * FROM loans WHERE player_uuid=? AND active=1 LIMIT 1")) {
            ps.setString(1, playerUuid.toString());
            ResultSet rs = ps.executeQuery();
            // The Loan is built with active set to true because the query only matches active
            // rows; remaining_days and the penalty and default day columns are not loaded.
            if (rs.next()) return new Loan(
                    rs.getInt("id"), UUID.fromString(rs.getString("player_uuid")),
                    rs.getDouble("amount"), rs.getDouble("interest_rate"), rs.getDouble("total_amount"),
                    rs.getDouble("remaining_debt"),
                    rs.getLong("next_due_day"), true);
        } catch (SQLException e) {
            plugin.getLogger().severe("getActiveLoan error: " + e.getMessage());
        }
        return null;
    }

    @Override
    public List<Loan> getActiveLoans() {
        List<Loan> list = new ArrayList<>();
        // Loads every active loan of every player, mapped the same way as getActiveLoan; on error
        // the list holds whatever rows were read before the failure.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT * FROM loans WHERE active=1")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) list.add(new Loan(
                    rs.getInt("id"), UUID.fromString(rs.getString("player_uuid")),
                    rs.getDouble("amount"), rs.getDouble("interest_rate"), rs.getDouble("total_amount"),
                    rs.getDouble("remaining_debt"),
                    rs.getLong("next_due_day"), true));
        } catch (SQLException e) {
            plugin.getLogger().severe("getActiveLoans error: " + e.getMessage());
        }
        return list;
    }

    @Override
    public void updateLoan(Loan loan) {
        // Writes the loan's mutable fields back by id; remaining_days is again fixed at 1, and
        // passing an inactive Loan closes it just as closeLoan does.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE loans SET remaining_debt=?, remaining_days=?, next_due_day=?, active=? WHERE id=?")) {
            ps.setDouble(1, loan.remainingDebt());
            ps.setInt(2, 1);
            ps.setLong(3, loan.nextDueDay());
            ps.setInt(4, loan.active() ? 1 : 0);
            ps.setInt(5, loan.id());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("updateLoan error: " + e.getMessage());
        }
    }

    @Override
    public void closeLoan(int loanId) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE loans SET active=0 WHERE id=?")) {
            // Only clears the active flag; the remaining debt and the repayment rows stay as they
            // are.
            ps.setInt(1, loanId); ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("closeLoan error: " + e.getMessage());
        }
    }

    @Override
    public boolean hasActiveLoan(UUID playerUuid) {
        // An SQL error in getActiveLoan gives null, so it reads here as having no loan.
        return getActiveLoan(playerUuid) != null;
    }

    @Override
    public void adjustLoanDebt(UUID playerUuid, double amount) {
        // Applies the change to every active loan of the player, clamped at zero. For example, a
        // debt of 50 with amount -80 becomes MAX(0, -30) = 0, and with amount +20 it becomes 70.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE loans SET remaining_debt = MAX(0, remaining_debt + ?) WHERE player_uuid=? AND active=1")) {
            ps.setDouble(1, amount); ps.setString(2, playerUuid.toString()); ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("adjustLoanDebt error: " + e.getMessage());
        }
    }

    // ── Repayments ───────────────────────────────────────────────────────────
    @Override
    public void addRepayment(int loanId, UUID playerUuid, double amount) {
        // Only records the payment; lowering the debt is done separately through adjustLoanDebt or
        // updateLoan.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO repayments (loan_id, player_uuid, amount) VALUES (?,?,?)")) {
            ps.setInt(1, loanId);
            ps.setString(2, playerUuid.toString());
            ps.setDouble(3, amount);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("addRepayment error: " + e.getMessage());
        }
    }

    @Override
    public double getTotalRepaid(int loanId) {
        // COALESCE turns the NULL that SUM gives over no rows into 0, so a loan without repayments
        // reads as 0.0.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT COALESCE(SUM(amount),0) FROM repayments WHERE loan_id=?")) {
            ps.setInt(1, loanId);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getDouble(1) : 0.0;
        } catch (SQLException e) {
            return 0.0;
        }
    }

    // ── DZIN investments ─────────────────────────────────────────────────────
    @Override
    public int createDzinInvestment(UUID uuid, double principal) {
        ensurePlayer(uuid);
        // Starts or restarts the player's single DZIN slot: it overwrites any earlier principal
        // and resets earnings to 0.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE players SET dzin_principal=?, dzin_earnings=0, dzin_active=1 WHERE uuid=?")) {
            ps.setDouble(1, principal); ps.setString(2, uuid.toString()); ps.executeUpdate();
            // Returns 1 once the UPDATE runs without error, without checking how many rows it
            // changed; -1 means an SQL error.
            return 1;
        } catch (SQLException e) {
            plugin.getLogger().severe("createDzinInvestment error: " + e.getMessage());
            return -1;
        }
    }

    @Override
    public Map<String, Object> getDzinInvestment(UUID uuid) {
        // Returns a map with the keys principal, earnings and active; on a missing row or an SQL
        // error the map stays empty.
        Map<String, Object> map = new HashMap<>();
        ensurePlayer(uuid);
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT dzin_principal, dzin_earnings, dzin_active FROM players WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                map.put("principal", rs.getDouble("dzin_principal"));
                map.put("earnings", rs.getDouble("dzin_earnings"));
                map.put("active", rs.getInt("dzin_active") == 1);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("getDzinInvestment error: " + e.getMessage());
        }
        return map;
    }

    @Override
    public void updateDzinEarnings(UUID uuid, double earnings) {
        // No ensurePlayer call, so for an unknown UUID the UPDATE changes no rows.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE players SET dzin_earnings=? WHERE uuid=?")) {
            ps.setDouble(1, earnings); ps.setString(2, uuid.toString()); ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("updateDzinEarnings error: " + e.getMessage());
        }
    }

    @Override
    public void closeDzinInvestment(UUID uuid) {
        // Clears the active flag and the principal but leaves dzin_earnings as stored;
        // closeAllInvestments is the one that zeros earnings too.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE players SET dzin_active=0, dzin_principal=0 WHERE uuid=?")) {
            ps.setString(1, uuid.toString()); ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("closeDzinInvestment error: " + e.getMessage());
        }
    }

    @Override
    public boolean hasDzinInvestment(UUID uuid) {
        Map<String, Object> inv = getDzinInvestment(uuid);
        // Boolean.TRUE.equals treats the empty map from a missing row or an error as false, so no
        // null check is needed.
        return Boolean.TRUE.equals(inv.get("active"));
    }

    @Override
    public List<UUID> getAllDzinInvestors() {
        List<UUID> list = new ArrayList<>();
        // Returns the UUID of every player with an active DZIN slot, for batch processing; on
        // error the list may be partial.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT uuid FROM players WHERE dzin_active=1")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) list.add(UUID.fromString(rs.getString("uuid")));
        } catch (SQLException e) {
            plugin.getLogger().severe("getAllDzinInvestors error: " + e.getMessage());
        }
        return list;
    }

    // ── Monkey group ─────────────────────────────────────────────────────────
    @Override
    public void joinMonkeyGroup(UUID uuid) {
        ensurePlayer(uuid);
        // Setting the flag to 1 again on an existing member changes nothing, so repeated joins are
        // harmless.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE players SET monkey_member=1 WHERE uuid=?")) {
            ps.setString(1, uuid.toString()); ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("joinMonkeyGroup error: " + e.getMessage());
        }
    }

    @Override
    public boolean isMonkeyMember(UUID uuid) {
        ensurePlayer(uuid);
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT monkey_member FROM players WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            // Only a stored 1 counts as membership; errors read as false.
            return rs.next() && rs.getInt("monkey_member") == 1;
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public List<UUID> getAllMonkeyMembers() {
        List<UUID> list = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT uuid FROM players WHERE monkey_member=1")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) list.add(UUID.fromString(rs.getString("uuid")));
        } catch (SQLException e) {
            plugin.getLogger().severe("getAllMonkeyMembers error: " + e.getMessage());
        }
        return list;
    }

    @Override
    public long getMonkeyLastPayoutDay(UUID uuid) {
        ensurePlayer(uuid);
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT monkey_last_payout_day FROM players WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            // A player never paid out reads as day 0, the column default.
            return rs.next() ? rs.getLong("monkey_last_payout_day") : 0;
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public void setMonkeyLastPayoutDay(UUID uuid, long day) {
        // No ensurePlayer here, so the update only takes effect for players who already have a
        // row.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE players SET monkey_last_payout_day=? WHERE uuid=?")) {
            ps.setLong(1, day); ps.setString(2, uuid.toString()); ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("setMonkeyLastPayoutDay error: " + e.getMessage());
        }
    }

    @Override
    public void removeMonkeyMember(UUID uuid) {
        ensurePlayer(uuid);
        // Only clears the flag; monkey_last_payout_day keeps its last value.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE players SET monkey_member=0 WHERE uuid=?")) {
            ps.setString(1, uuid.toString()); ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("removeMonkeyMember error: " + e.getMessage());
        }
    }

    // ── Estate investments ───────────────────────────────────────────────────
    @Override
    public int createEstateInvestment(UUID uuid, double principal) {
        // Same single-slot pattern as createDzinInvestment, applied to the estate columns: it
        // overwrites the principal, resets earnings to 0 and returns 1 or -1.
        ensurePlayer(uuid);
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE players SET estate_principal=?, estate_earnings=0, estate_active=1 WHERE uuid=?")) {
            ps.setDouble(1, principal); ps.setString(2, uuid.toString()); ps.executeUpdate();
            return 1;
        } catch (SQLException e) {
            plugin.getLogger().severe("createEstateInvestment error: " + e.getMessage());
            return -1;
        }
    }

    @Override
    public Map<String, Object> getEstateInvestment(UUID uuid) {
        // Same map shape and empty-on-failure rule as getDzinInvestment, read from the estate
        // columns.
        Map<String, Object> map = new HashMap<>();
        ensurePlayer(uuid);
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT estate_principal, estate_earnings, estate_active FROM players WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                map.put("principal", rs.getDouble("estate_principal"));
                map.put("earnings", rs.getDouble("estate_earnings"));
                map.put("active", rs.getInt("estate_active") == 1);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("getEstateInvestment error: " + e.getMessage());
        }
        return map;
    }

    @Override
    public void updateEstateEarnings(UUID uuid, double earnings) {
        // Like updateDzinEarnings, this changes nothing for a UUID without a player row.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE players SET estate_earnings=? WHERE uuid=?")) {
            ps.setDouble(1, earnings); ps.setString(2, uuid.toString()); ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("updateEstateEarnings error: " + e.getMessage());
        }
    }

    @Override
    public void closeEstateInvestment(UUID uuid) {
        // Leaves estate_earnings as stored; only closeAllInvestments zeros it.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE players SET estate_active=0, estate_principal=0 WHERE uuid=?")) {
            ps.setString(1, uuid.toString()); ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("closeEstateInvestment error: " + e.getMessage());
        }
    }

    @Override
    public boolean hasEstateInvestment(UUID uuid) {
        Map<String, Object> inv = getEstateInvestment(uuid);
        // A missing active key reads as false.
        return Boolean.TRUE.equals(inv.get("active"));
    }

    @Override
    public List<UUID> getAllEstateInvestors() {
        List<UUID> list = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT uuid FROM players WHERE estate_active=1")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) list.add(UUID.fromString(rs.getString("uuid")));
        } catch (SQLException e) {
            plugin.getLogger().severe("getAllEstateInvestors error: " + e.getMessage());
        }
        return list;
    }

    // ── Stocks ───────────────────────────────────────────────────────────────
    @Override
    public void initStocks(List<Stock> stocks) {
        // Seeds the stock list without touching existing rows: INSERT OR IGNORE skips any id
        // already stored, so prices saved earlier survive a restart and only new ids are added.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT OR IGNORE INTO stocks (id, name_cs, name_en, name_fr, name_de, base_price, current_price, prev_price, volatility) VALUES (?,?,?,?,?,?,?,?,?)")) {
            for (Stock s : stocks) {
                ps.setString(1, s.id());
                ps.setString(2, s.nameCs());
                ps.setString(3, s.nameEn());
                ps.setString(4, s.nameFr());
                ps.setString(5, s.nameDe());
                ps.setDouble(6, s.basePrice());
                // A new stock starts with current and previous price equal to its base price, so
                // its first change is measured from there.
                ps.setDouble(7, s.basePrice()); // current_price = base_price
                ps.setDouble(8, s.basePrice()); // prev_price = base_price
                ps.setDouble(9, s.volatility());
                ps.addBatch();
            }
            // All rows go in one batch on one connection; an error is logged and the rest of the
            // batch's outcome depends on the driver.
            ps.executeBatch();
        } catch (SQLException e) {
            plugin.getLogger().severe("initStocks error: " + e.getMessage());
        }
    }

    @Override
    public List<Stock> getAllStocks() {
        List<Stock> list = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT * FROM stocks")) {
            ResultSet rs = ps.executeQuery();
            // Maps every row, including all four name columns, into a Stock; a name column added
            // by migration may be null for older rows.
            while (rs.next()) list.add(new Stock(
                    rs.getString("id"), rs.getString("name_cs"), rs.getString("name_en"),
                    rs.getString("name_fr"), rs.getString("name_de"),
                    rs.getDouble("base_price"), rs.getDouble("current_price"),
                    rs.getDouble("prev_price"), rs.getDouble("volatility")));
        } catch (SQLException e) {
            plugin.getLogger().severe("getAllStocks error: " + e.getMessage());
        }
        return list;
    }

    @Override
    public Stock getStock(String id) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT * FROM stocks WHERE id=?")) {
            ps.setString(1, id);
            ResultSet rs = ps.executeQuery();
            // Returns null when the id is unknown or the query fails.
            if (rs.next()) return new Stock(
                    rs.getString("id"), rs.getString("name_cs"), rs.getString("name_en"),
                    rs.getString("name_fr"), rs.getString("name_de"),
                    rs.getDouble("base_price"), rs.getDouble("current_price"),
                    rs.getDouble("prev_price"), rs.getDouble("volatility"));
        } catch (SQLException e) {
            plugin.getLogger().severe("getStock error: " + e.getMessage());
        }
        return null;
    }

    @Override
    public void updateStockPrice(String id, double price) {
        // Changes only current_price; to keep a before/after pair, call setStockPrevPrice first
        // with the old price.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE stocks SET current_price=? WHERE id=?")) {
            ps.setDouble(1, price); ps.setString(2, id); ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("updateStockPrice error: " + e.getMessage());
        }
    }

    @Override
    public void setStockPrevPrice(String id, double price) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE stocks SET prev_price=? WHERE id=?")) {
            // Sets the stored previous price that prev_price comparisons read; it is independent
            // of updateStockPrice.
            ps.setDouble(1, price); ps.setString(2, id); ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("setStockPrevPrice error: " + e.getMessage());
        }
    }

    @Override
    public int getPortfolioShares(UUID uuid, String stockId) {
        ensurePlayer(uuid);
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT shares FROM portfolios WHERE player_uuid=? AND stock_id=?")) {
            ps.setString(1, uuid.toString()); ps.setString(2, stockId);
            ResultSet rs = ps.executeQuery();
            // A player without a row for the stock holds 0 shares; an SQL error also gives 0.
            return rs.next() ? rs.getInt("shares") : 0;
        } catch (SQLException e) { return 0; }
    }

    @Override
    public double getPortfolioAvgPrice(UUID uuid, String stockId) {
        ensurePlayer(uuid);
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT avg_buy_price FROM portfolios WHERE player_uuid=? AND stock_id=?")) {
            ps.setString(1, uuid.toString()); ps.setString(2, stockId);
            ResultSet rs = ps.executeQuery();
            // No holding reads as an average price of 0.
            return rs.next() ? rs.getDouble("avg_buy_price") : 0;
        } catch (SQLException e) { return 0; }
    }

    @Override
    public void setPortfolio(UUID uuid, String stockId, int shares, double avgPrice) {
        ensurePlayer(uuid);
        // Upsert on the player/stock pair: it inserts a first holding or replaces both shares and
        // average price, so callers must pass the already computed totals. Setting 0 shares keeps
        // the row with 0 rather than deleting it.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO portfolios (player_uuid, stock_id, shares, avg_buy_price) VALUES (?,?,?,?) " +
                             "ON CONFLICT(player_uuid, stock_id) DO UPDATE SET shares=excluded.shares, avg_buy_price=excluded.avg_buy_price")) {
            ps.setString(1, uuid.toString()); ps.setString(2, stockId);
            ps.setInt(3, shares); ps.setDouble(4, avgPrice);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("setPortfolio error: " + e.getMessage());
        }
    }

    @Override
    public Map<UUID, Map<String, Object>> getAllPortfolios() {
        Map<UUID, Map<String, Object>> result = new HashMap<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT * FROM portfolios")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Builds a nested map of player UUID to stock id to a holding map with the keys
                // shares and avg_price (not avg_buy_price); players without rows are absent.
                UUID uuid = UUID.fromString(rs.getString("player_uuid"));
                Map<String, Object> data = new HashMap<>();
                data.put("shares", rs.getInt("shares"));
                data.put("avg_price", rs.getDouble("avg_buy_price"));
                result.computeIfAbsent(uuid, k -> new HashMap<>()).put(rs.getString("stock_id"), data); // stock_id -> holding
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("getAllPortfolios error: " + e.getMessage());
        }
        return result;
    }

    // ── Active Event ─────────────────────────────────────────────────────────
    @Override
    public String getActiveEvent() {
        // Returns the event type of the single stored event, or null when none is stored or the
        // query fails.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT event_type FROM active_event LIMIT 1")) {
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString("event_type") : null;
        } catch (SQLException e) { return null; }
    }

    @Override
    public long getEventExpiry() {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT expiry_day FROM active_event LIMIT 1")) {
            ResultSet rs = ps.executeQuery();
            // Returns 0 when no event is stored, so a caller comparing days sees an expiry of day
            // 0.
            return rs.next() ? rs.getLong("expiry_day") : 0;
        } catch (SQLException e) { return 0; }
    }

    @Override
    public void setActiveEvent(String eventType, long expiryDay) {
        // Deleting first keeps at most one event row; the delete and the insert use separate
        // connections, so a failed insert leaves no event at all.
        clearActiveEvent();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO active_event (event_type, expiry_day) VALUES (?,?)")) {
            ps.setString(1, eventType); ps.setLong(2, expiryDay); ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("setActiveEvent error: " + e.getMessage());
        }
    }

    @Override
    public void clearActiveEvent() {
        // Removes every row, which is how a single current event is ended.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM active_event")) {
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("clearActiveEvent error: " + e.getMessage());
        }
    }

    // ── Server State ─────────────────────────────────────────────────────────
    @Override
    public long getLastProcessedDay() { return getServerState("last_processed_day"); }

    /**
     * Each of these accessors maps to one fixed server_state key; an unset key reads as 0, so for
     * example getEpochStart returns 0 until setEpochStart has run.
     */
    @Override
    public void setLastProcessedDay(long day) { setServerState("last_processed_day", day); }

    @Override
    public void setEpochStart(long millis) { setServerState("epoch_start", millis); }

    @Override
    public long getEpochStart() { return getServerState("epoch_start"); }

    @Override
    public long getLastMarketTime() { return getServerState("last_market_time"); }

    @Override
    public void setLastMarketTime(long millis) { setServerState("last_market_time", millis); }

    @Override
    public long getLastEventDay() { return getServerState("last_event_day"); }

    @Override
    public void setLastEventDay(long day) { setServerState("last_event_day", day); }

    /**
     * Reads a long by key, returning 0 for a missing key or an SQL error, so 0 doubles as unset.
     */
    private long getServerState(String key) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT value FROM server_state WHERE key=?")) {
            ps.setString(1, key);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getLong("value") : 0;
        } catch (SQLException e) { return 0; }
    }

    /**
     * Upsert: inserts the key the first time and afterwards replaces only its value.
     */
    private void setServerState(String key, long value) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO server_state (key, value) VALUES (?,?) " +
                             "ON CONFLICT(key) DO UPDATE SET value=excluded.value")) {
            ps.setString(1, key); ps.setLong(2, value); ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("setServerState error: " + e.getMessage());
        }
    }

    // Přidá transakci do DB
    @Override
    public void addTransaction(UUID uuid, String type, double amount, String description) {
        // Appends a log row; reverted takes its column default of 0 and created_at the database's
        // current timestamp.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO transactions (player_uuid, type, amount, description) VALUES (?,?,?,?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, type);
            ps.setDouble(3, amount);
            ps.setString(4, description);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("addTransaction error: " + e.getMessage());
        }
    }

    // Vrátí seznam hráčů kteří mají transakce (distinct)
    @Override
    public List<Map<String, Object>> getPlayersWithTransactions() {
        List<Map<String, Object>> result = new ArrayList<>();
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            // Groups the log by player and orders by the latest created_at. SQLite's
            // CURRENT_TIMESTAMP text sorts in time order, so the most recently active player comes
            // first.
            ResultSet rs = stmt.executeQuery(
                    "SELECT player_uuid, COUNT(*) as cnt, MAX(created_at) as last_tx " +
                            "FROM transactions GROUP BY player_uuid ORDER BY last_tx DESC");
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                row.put("uuid", UUID.fromString(rs.getString("player_uuid")));
                row.put("count", rs.getInt("cnt"));
                row.put("last_tx", rs.getString("last_tx"));
                result.add(row);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("getPlayersWithTransactions error: " + e.getMessage());
        }
        return result;
    }

    // Vrátí stránku transakcí hráče, newest first
    @Override
    public List<Map<String, Object>> getPlayerTransactions(UUID uuid, int page, int pageSize) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Pages are zero-based: page 2 with a pageSize of 10 gives offset 20, which returns rows
        // 21 to 30 of the newest-first list.
        int offset = page * pageSize;
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, type, amount, description, created_at, reverted, revert_note FROM transactions WHERE player_uuid=? " +
                             "ORDER BY created_at DESC LIMIT ? OFFSET ?")) {
            ps.setString(1, uuid.toString());
            ps.setInt(2, pageSize);
            ps.setInt(3, offset);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                row.put("id", rs.getInt("id"));
                row.put("type", rs.getString("type"));
                row.put("amount", rs.getDouble("amount"));
                row.put("description", rs.getString("description"));
                row.put("created_at", rs.getString("created_at"));
                // getBoolean reads the 0/1 column; a NULL left by the ADD COLUMN migration also
                // reads as false.
                row.put("reverted", rs.getBoolean("reverted"));
                row.put("revert_note", rs.getString("revert_note"));
                result.add(row);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("getPlayerTransactions error: " + e.getMessage());
        }
        return result;
    }

    @Override
    public int getPlayerTransactionCount(UUID uuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT COUNT(*) FROM transactions WHERE player_uuid=?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            // The total row count lets callers work out the page count, for example 25 rows at 10
            // per page gives pages 0 to 2.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) { return 0; }
    }

    // Označí transakci jako revertovanou a uloží revert note
    @Override
    public void setTransactionReverted(int id, String note) {
        // Marks the row and stores the note in one statement; an unknown id changes nothing and
        // raises no error.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE transactions SET reverted=1, revert_note=? WHERE id=?")) {
            ps.setString(1, note);
            ps.setInt(2, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("setTransactionReverted error: " + e.getMessage());
        }
    }

    @Override
    public boolean isTransactionReverted(int id) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT reverted FROM transactions WHERE id=?")) {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            // An unknown id or an SQL error both read as not reverted.
            return rs.next() && rs.getBoolean("reverted");
        } catch (SQLException e) { return false; }
    }

    // ── Daily earnings tracking ──────────────────────────────────────────────

    @Override
    public double getDailyEarned(UUID uuid) {
        // Raw stored total with no check of the window start; earnDailyAtomic is the method that
        // resets an expired window.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT total_earned FROM daily_earnings WHERE player_uuid=?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getDouble("total_earned") : 0.0;
        } catch (SQLException e) { return 0.0; }
    }

    @Override
    public long getDailyEarnedSince(UUID uuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT earned_since FROM daily_earnings WHERE player_uuid=?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getLong("earned_since") : 0L;
        } catch (SQLException e) { return 0L; }
    }

    @Override
    public void setDailyEarned(UUID uuid, double amount, long since) {
        // INSERT OR REPLACE rewrites the whole row, so both the total and the window start are set
        // together.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT OR REPLACE INTO daily_earnings (player_uuid, earned_since, total_earned) VALUES (?,?,?)")) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, since);
            ps.setDouble(3, amount);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("setDailyEarned error: " + e.getMessage());
        }
    }

    @Override
    public void addDailyEarned(UUID uuid, double amount) {
        // Adds to the stored total across three separate connections with no transaction, and
        // keeps the existing window start; only a missing row (start 0) gets the current time as
        // its start.
        double current = getDailyEarned(uuid);
        long since = getDailyEarnedSince(uuid);
        if (since == 0) since = System.currentTimeMillis();
        setDailyEarned(uuid, current + amount, since);
    }

    @Override
    public void resetDailyEarned(UUID uuid) {
        // Starts a new window now with a total of 0.
        setDailyEarned(uuid, 0.0, System.currentTimeMillis());
    }

    // ── Atomic daily earnings ────────────────────────────────────────────────

    @Override
    public double earnDailyAtomic(UUID uuid, double amount, double max) {
        // Credits at most what is left of the player's earning cap in the current window, within
        // one transaction, and returns the amount actually credited.
        try (Connection conn = getConnection()) {
            conn.setAutoCommit(false);
            try {
                long now = System.currentTimeMillis();
                long since = 0;
                double earned = 0.0;
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT earned_since, total_earned FROM daily_earnings WHERE player_uuid=?")) {
                    ps.setString(1, uuid.toString());
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        since = rs.getLong("earned_since");
                        earned = rs.getDouble("total_earned");
                    }
                }
                // The window is rolling rather than a calendar day: it starts at the first earning
                // and expires DAY_MILLIS later, after which the next call resets the total to 0
                // and starts a new window at now.
                if (since == 0 || (now - since) >= MideLinPlugin.DAY_MILLIS) {
                    earned = 0.0;
                    since = now;
                    try (PreparedStatement ps = conn.prepareStatement(
                            "INSERT OR REPLACE INTO daily_earnings (player_uuid, earned_since, total_earned) VALUES (?,?,0)")) {
                        ps.setString(1, uuid.toString());
                        ps.setLong(2, since);
                        ps.executeUpdate();
                    }
                }
                // Partial credit is allowed. For example, with max 100 and 80 earned, an amount of
                // 50 gives allowed = 20 and actual = 20, leaving the total at 100; the next call
                // then returns 0.
                double allowed = max - earned;
                // The commit still runs so a window reset made above is kept even when nothing can
                // be credited.
                if (allowed <= 0) { conn.commit(); return 0.0; }
                double actual = Math.min(amount, allowed);
                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE daily_earnings SET total_earned = total_earned + ? WHERE player_uuid=?")) {
                    ps.setDouble(1, actual);
                    ps.setString(2, uuid.toString());
                    ps.executeUpdate();
                }
                conn.commit();
                return actual;
            } catch (SQLException e) {
                // Undoes both the reset and the increment, so the stored total stays consistent
                // with the 0.0 returned.
                conn.rollback();
                return 0.0;
            }
        } catch (SQLException e) {
            // Reached when the connection, setAutoCommit or rollback fails; the caller just sees
            // 0.0 credited.
            return 0.0;
        }
    }

    // ── Daily withdrawal tracking ────────────────────────────────────────────

    @Override
    public double getDailyWithdrawn(UUID uuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT total_withdrawn FROM daily_withdrawals WHERE player_uuid=?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            // Like getDailyEarned, this is the stored value with no expiry check.
            if (rs.next()) return rs.getDouble("total_withdrawn");
        } catch (SQLException e) {
            plugin.getLogger().severe("getDailyWithdrawn error: " + e.getMessage());
        }
        return 0.0;
    }

    @Override
    public long getDailyWithdrawnSince(UUID uuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT withdrawn_since FROM daily_withdrawals WHERE player_uuid=?")) {
            ps.setString(1, uuid.toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) return rs.getLong("withdrawn_since");
        } catch (SQLException e) {
            plugin.getLogger().severe("getDailyWithdrawnSince error: " + e.getMessage());
        }
        return 0L;
    }

    @Override
    public double withdrawDailyAtomic(UUID uuid, double amount, double max) {
        // A cap of 0 or less means no limit: the full amount is allowed and nothing is recorded.
        if (max <= 0) return amount;
        try (Connection conn = getConnection()) {
            conn.setAutoCommit(false);
            try {
                long now = System.currentTimeMillis();
                long since = 0;
                double withdrawn = 0.0;
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT withdrawn_since, total_withdrawn FROM daily_withdrawals WHERE player_uuid=?")) {
                    ps.setString(1, uuid.toString());
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        since = rs.getLong("withdrawn_since");
                        withdrawn = rs.getDouble("total_withdrawn");
                    }
                }
                // Same rolling window as earnDailyAtomic: it resets once DAY_MILLIS have passed
                // since the window started.
                if (since == 0 || (now - since) >= MideLinPlugin.DAY_MILLIS) {
                    withdrawn = 0.0;
                    since = now;
                    try (PreparedStatement ps = conn.prepareStatement(
                            "INSERT OR REPLACE INTO daily_withdrawals (player_uuid, withdrawn_since, total_withdrawn) VALUES (?,?,0)")) {
                        ps.setString(1, uuid.toString());
                        ps.setLong(2, since);
                        ps.executeUpdate();
                    }
                }
                // All-or-nothing, unlike earnDailyAtomic. With max 1000 and 700 withdrawn, a
                // request of 400 returns 0.0 and records nothing, while a request of 300 returns
                // 300 and brings the total to 1000.
                double remaining = max - withdrawn;
                if (amount > remaining) {
                    // Commits rather than rolls back so that a window reset done above persists
                    // even though the request is refused.
                    conn.commit();
                    return 0.0;
                }
                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE daily_withdrawals SET total_withdrawn = total_withdrawn + ? WHERE player_uuid=?")) {
                    ps.setDouble(1, amount);
                    ps.setString(2, uuid.toString());
                    ps.executeUpdate();
                }
                conn.commit();
                return amount;
            } catch (SQLException e) {
                conn.rollback();
                return 0.0;
            }
        } catch (SQLException e) {
            return 0.0;
        }
    }

    @Override
    public long getLastMarketGameDay() {
        // A server_state key of its own, separate from last_market_time, which holds milliseconds.
        return getServerState("last_market_game_day");
    }

    @Override
    public void setLastMarketGameDay(long day) {
        setServerState("last_market_game_day", day);
    }

    @Override
    public void setLoanPenaltyDay(int loanId, long day) {
        // Stores a day value on the loan row by id; it is not part of Loan or updateLoan, so it is
        // read and written only through this pair.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE loans SET last_penalty_day=? WHERE id=?")) {
            ps.setLong(1, day);
            ps.setInt(2, loanId);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("setLoanPenaltyDay error: " + e.getMessage());
        }
    }

    @Override
    public long getLoanPenaltyDay(int loanId) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT last_penalty_day FROM loans WHERE id=?")) {
            ps.setInt(1, loanId);
            ResultSet rs = ps.executeQuery();
            // 0 means no day recorded, either from the column default or from an unknown loan id.
            return rs.next() ? rs.getLong("last_penalty_day") : 0;
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public void setLoanDefaultStartDay(int loanId, long day) {
        // Like the penalty day, this lives only in the loan row and is handled only through these
        // two methods.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE loans SET default_start_day=? WHERE id=?")) {
            ps.setLong(1, day);
            ps.setInt(2, loanId);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("setLoanDefaultStartDay error: " + e.getMessage());
        }
    }

    @Override
    public long getLoanDefaultStartDay(int loanId) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT default_start_day FROM loans WHERE id=?")) {
            ps.setInt(1, loanId);
            ResultSet rs = ps.executeQuery();
            // Unknown loans and loans from before the migration read as 0.
            return rs.next() ? rs.getLong("default_start_day") : 0;
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public boolean isBankBanned(UUID playerUuid) {
        // Checks the bank_bans table, which is independent of the players.blacklisted flag.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT 1 FROM bank_bans WHERE player_uuid=?")) {
            ps.setString(1, playerUuid.toString());
            return ps.executeQuery().next();
        } catch (SQLException e) { return false; }
    }

    @Override
    public void setBankBanned(UUID playerUuid, boolean banned) {
        // Adding uses INSERT OR IGNORE and removing uses DELETE, so calling either one twice has
        // no further effect.
        try (Connection conn = getConnection()) {
            if (banned) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT OR IGNORE INTO bank_bans (player_uuid) VALUES (?)")) {
                    ps.setString(1, playerUuid.toString());
                    ps.executeUpdate();
                }
            } else {
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM bank_bans WHERE player_uuid=?")) {
                    ps.setString(1, playerUuid.toString());
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("setBankBanned error: " + e.getMessage());
        }
    }

    @Override
    public boolean isCheckRedeemed(UUID checkUuid) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT 1 FROM redeemed_checks WHERE check_uuid=?")) {
            ps.setString(1, checkUuid.toString());
            // Any row for the check counts as redeemed; an SQL error reads as not redeemed.
            return ps.executeQuery().next();
        } catch (SQLException e) { return false; }
    }

    @Override
    public void setCheckRedeemed(UUID checkUuid, UUID redeemerUuid) {
        // INSERT OR IGNORE keeps the first redeemer's row if the same check is recorded again.
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT OR IGNORE INTO redeemed_checks (check_uuid, redeemer_uuid) VALUES (?,?)")) {
            ps.setString(1, checkUuid.toString());
            ps.setString(2, redeemerUuid.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("setCheckRedeemed error: " + e.getMessage());
        }
    }

    @Override
    public void closeAllInvestments(UUID uuid) {
        // Winds down every holding: it zeros both investment slots including earnings, ends monkey
        // membership and deletes all portfolio rows. The two statements commit separately, so an
        // error in the second leaves the first applied.
        try (Connection conn = getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE players SET dzin_active=0, dzin_principal=0, dzin_earnings=0, " +
                    "estate_active=0, estate_principal=0, estate_earnings=0, " +
                    "monkey_member=0 WHERE uuid=?")) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            }
            // Deleting the rows, rather than setting shares to 0, means getAllPortfolios no longer
            // lists this player.
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM portfolios WHERE player_uuid=?")) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("closeAllInvestments error: " + e.getMessage());
        }
    }
}
