/*
 * Runs a player stock exchange on top of the plugin database and the Vault hook. It seeds stocks
 * from config, buys and sells shares against a player's balance, and derives portfolio value, cost
 * basis and profit. Buys and sells for the same player hold a per-player ReentrantLock around the
 * whole read-modify-write of the portfolio, so those calls run one after another, while different
 * players trade in parallel. Results come back as status strings for callers to turn into
 * messages. A sale is capped by plugin.tryEarn, so it can complete only in part.
 */
package cz.midelin.manager;

import cz.midelin.MideLinPlugin;
import cz.midelin.config.ConfigManager;
import cz.midelin.model.Stock;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.OfflinePlayer;

public class ExchangeManager {

    private final MideLinPlugin plugin;
    /**
     * One lock per player UUID, created on first use; nothing in this class removes entries, so
     * the map grows with each distinct trader.
     */
    private final ConcurrentHashMap<UUID, ReentrantLock> playerLocks = new ConcurrentHashMap<>();

    private ReentrantLock getPlayerLock(UUID uuid) {
        // computeIfAbsent on a ConcurrentHashMap is atomic, so two threads asking for the same
        // UUID always receive the same lock object.
        return playerLocks.computeIfAbsent(uuid, k -> new ReentrantLock());
    }

    public ExchangeManager(MideLinPlugin plugin) {
        this.plugin = plugin;
        // Stocks are seeded during construction, so the config manager and database must already
        // be available from the plugin.
        initStocks();
    }

    /**
     * The configured base price is passed for all three price arguments of Stock. An empty config
     * returns early without calling the database.
     */
    public void initStocks() {
        List<ConfigManager.StockConfig> stockConfigs = plugin.getConfigManager().getStocks();
        if (stockConfigs.isEmpty()) return;

        List<Stock> stocks = stockConfigs.stream()
                .map(c -> new Stock(c.id(), c.nameCs(), c.nameEn(), c.nameFr(), c.nameDe(),
                        c.basePrice(), c.basePrice(), c.basePrice(), c.volatility()))
                .toList();

        plugin.getDatabase().initStocks(stocks);
    }

    public List<Stock> getAllStocks() {
        return plugin.getDatabase().getAllStocks();
    }

    public Stock getStock(String id) {
        return plugin.getDatabase().getStock(id);
    }

    public String buyStock(OfflinePlayer player, String stockId, int shares) {
        UUID uuid = player.getUniqueId();
        // The blacklist check runs before the lock is taken, so a blacklisted player never creates
        // a lock entry.
        if (plugin.getBlacklistManager().isBlacklisted(uuid)) return "blacklisted";

        ReentrantLock lock = getPlayerLock(uuid);
        lock.lock();
        try {
            Stock stock = getStock(stockId);
            if (stock == null) return "invalid_stock";
            if (shares <= 0) return "invalid_amount";

            // The price is read inside the lock. For example, a price of 12.5 and 4 shares gives a
            // cost of 50.
            double cost = stock.currentPrice() * shares;
            if (!plugin.getVaultHook().has(player, cost)) return "no_money";
            if (!plugin.getVaultHook().withdraw(player, cost)) return "error";

            int currentShares = plugin.getDatabase().getPortfolioShares(uuid, stockId);
            double currentAvg = plugin.getDatabase().getPortfolioAvgPrice(uuid, stockId);
            int newShares = currentShares + shares;
            // Weighted average cost: 10 held at 20 plus 5 bought at 26 gives (200 + 130) / 15 =
            // 22. With nothing held, the old average is multiplied by 0 and the result is the buy
            // price.
            double newAvg = (currentAvg * currentShares + stock.currentPrice() * shares) / newShares;

            plugin.getDatabase().setPortfolio(uuid, stockId, newShares, newAvg);
            plugin.getDatabase().addTransaction(uuid, "stock_buy", cost,
                    "Nakup " + shares + " akcii " + stockId + " za " + String.format("%.0f", cost) + " " + plugin.getConfigManager().getCurrency());
            return "success";
        } finally {
            lock.unlock();
        }
    }

    public String sellStock(OfflinePlayer player, String stockId, int shares) {
        UUID uuid = player.getUniqueId();
        if (plugin.getBlacklistManager().isBlacklisted(uuid)) return "blacklisted";

        ReentrantLock lock = getPlayerLock(uuid);
        lock.lock();
        try {
            Stock stock = getStock(stockId);
            if (stock == null) return "invalid_stock";
            if (shares <= 0) return "invalid_amount";

            int currentShares = plugin.getDatabase().getPortfolioShares(uuid, stockId);
            if (currentShares < shares) return "no_shares";

            // Earn-limited sellback
            double revenue = stock.currentPrice() * shares;
            // tryEarn returns how much of the revenue may be paid out now; zero or less means
            // nothing can be sold.
            double actual = plugin.tryEarn(uuid, revenue);
            if (actual <= 0) return "daily_limit";

            // How many shares were actually sold?
            int sharesSold = actual >= revenue ? shares : (int) (actual / stock.currentPrice());
            if (sharesSold <= 0) return "daily_limit";

            int newShares = currentShares - sharesSold;
            double currentAvg = plugin.getDatabase().getPortfolioAvgPrice(uuid, stockId);

            // Selling everything resets the average to 0, so the next buy's average equals its
            // purchase price.
            if (newShares <= 0) {
                plugin.getDatabase().setPortfolio(uuid, stockId, 0, 0);
            } else {
                plugin.getDatabase().setPortfolio(uuid, stockId, newShares, currentAvg);
            }

            double paid = stock.currentPrice() * sharesSold;
            // The portfolio is written before the deposit, and a failed deposit restores the
            // previous share count and average.
            if (!plugin.getVaultHook().deposit(player, paid)) {
                plugin.getDatabase().setPortfolio(uuid, stockId, currentShares, currentAvg);
                return "error";
            }
            plugin.getDatabase().addTransaction(uuid, "stock_sell", paid,
                    "Prodej " + sharesSold + " akcii " + stockId + " za " + String.format("%.0f", paid) + " " + plugin.getConfigManager().getCurrency());
            if (sharesSold < shares) return "success_partial"; // partial
            return "success";
        } finally {
            lock.unlock();
        }
    }

    public int getShares(UUID uuid, String stockId) {
        return plugin.getDatabase().getPortfolioShares(uuid, stockId);
    }

    public double getAvgPrice(UUID uuid, String stockId) {
        return plugin.getDatabase().getPortfolioAvgPrice(uuid, stockId);
    }

    /**
     * Sums shares times current price over the stocks that getAllStocks returns, with a separate
     * database read for each stock.
     */
    public double getPortfolioValue(UUID uuid) {
        double total = 0;
        for (Stock stock : getAllStocks()) {
            int shares = getShares(uuid, stock.id());
            if (shares > 0) {
                total += shares * stock.currentPrice();
            }
        }
        return total;
    }

    public double getTotalCostBasis(UUID uuid) {
        double total = 0;
        for (Stock stock : getAllStocks()) {
            int shares = getShares(uuid, stock.id());
            if (shares > 0) {
                total += shares * getAvgPrice(uuid, stock.id());
            }
        }
        return total;
    }

    /**
     * For example, a value of 300 against a cost basis of 250 gives a profit of 50; a negative
     * result is a loss.
     */
    public double getPortfolioPnL(UUID uuid) {
        return getPortfolioValue(uuid) - getTotalCostBasis(uuid);
    }
}
