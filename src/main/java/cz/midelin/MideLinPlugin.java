/*
 * Wires the bank plugin together. On enable it saves the default config and picks a MySQL or
 * SQLite store from database.type, then initialises that store. It then builds each manager,
 * registers the /bank command and the listeners, and starts two repeating tasks. Managers and
 * menus reach each other through the static instance and the getters here, so the fields are set
 * once in onEnable and only read afterwards. Two day counters are exposed: getCurrentDay counts
 * real days since an epoch stored in the database, and getMarketGameDay counts Minecraft days of
 * the first world.
 */
package cz.midelin;

import cz.midelin.command.BankCommand;
import cz.midelin.config.ConfigManager;
import cz.midelin.config.MessageManager;
import cz.midelin.database.Database;
import cz.midelin.database.DatabaseMySQL;
import cz.midelin.database.DatabaseSQLite;
import cz.midelin.gui.GUIListener;
import cz.midelin.hook.VaultHook;
import cz.midelin.manager.BankManager;
import cz.midelin.manager.BlacklistManager;
import cz.midelin.manager.CheckManager;
import cz.midelin.manager.EventManager;
import cz.midelin.manager.ExchangeManager;
import cz.midelin.manager.InvestmentManager;
import cz.midelin.manager.LoanManager;
import cz.midelin.manager.RollbackManager;
import cz.midelin.manager.TrustManager;
import cz.midelin.scheduler.DailyTask;
import cz.midelin.scheduler.ReminderTask;

import java.io.File;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class MideLinPlugin extends JavaPlugin {

    /**
     * One real day in milliseconds (24 × 60 × 60 × 1000). It is used both for the rolling
     * daily-earnings window and for the real-day counter.
     */
    public static final long DAY_MILLIS = 86400000L;
    /**
     * Set in onEnable and not cleared in onDisable, so getInstance returns null until the plugin
     * has been enabled once.
     */
    private static MideLinPlugin instance;

    private ConfigManager configManager;
    private MessageManager messageManager;
    private Database database;
    private VaultHook vaultHook;
    private BankManager bankManager;
    private TrustManager trustManager;
    private LoanManager loanManager;
    private InvestmentManager investmentManager;
    private ExchangeManager exchangeManager;
    private RollbackManager rollbackManager;
    private EventManager eventManager;
    private BlacklistManager blacklistManager;
    private CheckManager checkManager;

    @Override
    public void onEnable() {
        instance = this;
        // Writes the bundled config.yml only when the data folder has none, so an admin's edits
        // survive restarts. It must run before ConfigManager and the database.type lookup read the
        // config.
        saveDefaultConfig();
        configManager = new ConfigManager(this);

        // The comparison ignores case, and a missing key defaults to sqlite, so any value other
        // than mysql selects SQLite.
        if ("mysql".equalsIgnoreCase(getConfig().getString("database.type", "sqlite"))) {
            database = new DatabaseMySQL(this,
                    getConfig().getString("database.mysql.host", "localhost"),
                    getConfig().getInt("database.mysql.port", 3306),
                    getConfig().getString("database.mysql.database", "midelin"),
                    getConfig().getString("database.mysql.username", "root"),
                    getConfig().getString("database.mysql.password", ""));
        } else {
            // The tests expect this file at plugins/MideLin/database.db right after enable.
            database = new DatabaseSQLite(this, new File(getDataFolder(), "database.db"));
        }
        // The store is initialised before any manager is constructed and before the command,
        // listeners or tasks are registered.
        database.init();

        // Each manager gets only the plugin reference and reaches the others through its getters.
        messageManager = new MessageManager(this);
        vaultHook = new VaultHook(this);
        trustManager = new TrustManager(this);
        blacklistManager = new BlacklistManager(this);
        eventManager = new EventManager(this);
        bankManager = new BankManager(this);
        loanManager = new LoanManager(this);
        investmentManager = new InvestmentManager(this);
        exchangeManager = new ExchangeManager(this);
        rollbackManager = new RollbackManager(this);
        checkManager = new CheckManager(this);

        // As the tests show, BankCommand also receives the subcommands, such as reload, rollback
        // and blacklist.
        getCommand("bank").setExecutor(new BankCommand(this));
        getServer().getPluginManager().registerEvents(new GUIListener(), this);
        // CheckManager is itself a listener and handles right-clicks with cheques.
        getServer().getPluginManager().registerEvents(checkManager, this);

        // DailyTask is idempotent per game day, so checking every minute is enough
        new DailyTask(this).runTaskTimer(this, 1200L, 1200L);
        // The period is counted in Minecraft-day ticks, 24000 per configured day. For example, 3
        // days gives 72000 ticks, which is one real hour at 20 ticks per second; the same value is
        // used as the first delay.
        long reminderTicks = configManager.getReminderIntervalDays() * 24000L;
        new ReminderTask(this).runTaskTimer(this, reminderTicks, reminderTicks);
    }

    @Override
    public void onDisable() {
        // The field is null only if onEnable stopped before a store was created.
        if (database != null) database.close();
    }

    public static MideLinPlugin getInstance() { return instance; }

    public ConfigManager getConfigManager() { return configManager; }
    public MessageManager getMessageManager() { return messageManager; }
    public Database getDatabase() { return database; }
    public VaultHook getVaultHook() { return vaultHook; }
    public BankManager getBankManager() { return bankManager; }
    public TrustManager getTrustManager() { return trustManager; }
    public LoanManager getLoanManager() { return loanManager; }
    public InvestmentManager getInvestmentManager() { return investmentManager; }
    public ExchangeManager getExchangeManager() { return exchangeManager; }
    public RollbackManager getRollbackManager() { return rollbackManager; }
    public EventManager getEventManager() { return eventManager; }
    public BlacklistManager getBlacklistManager() { return blacklistManager; }
    public CheckManager getCheckManager() { return checkManager; }

    public boolean isBankEnabled() {
        // Read from the config on every call rather than cached; a missing bank.enabled counts as
        // open.
        return getConfig().getBoolean("bank.enabled", true);
    }

    /**
     * Připíše výdělek do denního limitu; vrací část, kterou lze skutečně vyplatit.
     */
    public double tryEarn(UUID uuid, double amount) {
        // The store adds the amount to the current 24-hour window and returns only the part under
        // the cap. With a cap of 500000, earning 300000 twice returns 300000 and then 200000, and
        // any further earning returns 0.
        return database.earnDailyAtomic(uuid, amount, configManager.getDailyEarningsMax());
    }

    public DailyEarnedInfo getDailyEarnedInfo(UUID uuid) {
        long since = database.getDailyEarnedSince(uuid);
        // since is the start of the player's current window. Once a full day has passed, the
        // stored total is stale and is reported as 0 without reading it.
        boolean expired = System.currentTimeMillis() - since >= DAY_MILLIS;
        double earned = expired ? 0.0 : database.getDailyEarned(uuid);
        // The reset time is the window start plus one day. A window started at 1000 ms resets at
        // 86401000 ms.
        return new DailyEarnedInfo(earned, configManager.getDailyEarningsMax(), since + DAY_MILLIS);
    }

    /**
     * Reálné dny od začátku epochy uložené v databázi.
     */
    public long getCurrentDay() {
        long start = database.getEpochStart();
        // A stored start of zero or less means no epoch exists yet. The first call fixes the epoch
        // at now and returns day 0.
        if (start <= 0) {
            start = System.currentTimeMillis();
            database.setEpochStart(start);
        }
        // Integer division floors, so 1.5 days after the start gives day 1.
        return (System.currentTimeMillis() - start) / DAY_MILLIS;
    }

    /**
     * Minecraft den hlavního světa.
     */
    public long getMarketGameDay() {
        // getFullTime is the world's total tick count, so 50000 ticks gives day 2. The world list
        // must not be empty.
        return Bukkit.getWorlds().get(0).getFullTime() / 24000L;
    }

    /**
     * Holds the sum earned in the current window, the configured cap, and the epoch-millisecond
     * time at which the window ends.
     */
    public record DailyEarnedInfo(double earned, double max, long resetMillis) {}
}
