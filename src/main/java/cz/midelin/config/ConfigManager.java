/*
 * Gives typed access to the plugin's main configuration, each getter pairing a config path with a
 * hard-coded default. Only the language is cached, at construction and on each reload; every other
 * getter reads the live configuration on each call. Trust levels and stocks are built by walking
 * the direct children of their sections and reading localized names and numbers under each child
 * key.
 */
package cz.midelin.config;

import cz.midelin.MideLinPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public class ConfigManager {

    private final MideLinPlugin plugin;
    private String language;

    public ConfigManager(MideLinPlugin plugin) {
        this.plugin = plugin;
        // Fills the language field before anyone can ask for it, so getLanguage never returns null
        // after construction.
        reload();
    }

    public void reload() {
        plugin.reloadConfig();
        // The cached value only changes here, so a new language takes effect only after reload,
        // while the other getters pick up the reloaded file immediately.
        this.language = plugin.getConfig().getString("language", "en");
    }

    public String getLanguage() { return language; }

    /**
     * Read on every call, and MessageManager calls it for each rendered message, so a changed
     * currency appears after a config reload.
     */
    public String getCurrency() {
        return plugin.getConfig().getString("currency", "CZK");
    }

    // Loans
    public double getLoanDefaultInterest() { return plugin.getConfig().getDouble("loan.default_interest", 10.0); }
    public int getLoanMaxActive() { return plugin.getConfig().getInt("loan.max_active_loans", 1); }
    public double getMinPaymentPercent() { return plugin.getConfig().getDouble("loan.min_payment_percent", 5.0); }
    public int getReminderIntervalDays() { return plugin.getConfig().getInt("loan.reminder_interval_days", 2); }
    public double getForeclosureThreshold() { return plugin.getConfig().getDouble("loan.foreclosure_threshold", 500000.0); }
    public double getForeclosurePercent() { return plugin.getConfig().getDouble("loan.foreclosure_percent", 50.0); }

    // Dzin Investments
    public double getDzinMinDeposit() { return plugin.getConfig().getDouble("dzin.min_deposit", 1000000.0); }
    public double getDzinPayoutPercent() { return plugin.getConfig().getDouble("dzin.payout_percent", 5.0); }
    public int getDzinPayoutIntervalDays() { return plugin.getConfig().getInt("dzin.payout_interval_days", 10); }

    // Monkey Group
    public double getMonkeyEntryFee() { return plugin.getConfig().getDouble("monkey.entry_fee", 250000.0); }
    public double getMonkeyDailyPayout() { return plugin.getConfig().getDouble("monkey.daily_payout", 1000.0); }

    // Earnings
    public double getDailyEarningsMax() { return plugin.getConfig().getDouble("daily_earnings.max", 500000.0); }

    public double getWithdrawDailyLimit() { return plugin.getConfig().getDouble("withdraw.daily_limit", 0.0); }

    // Real Estate
    public double getEstateMinDeposit() { return plugin.getConfig().getDouble("real_estate.min_deposit", 500000.0); }
    /**
     * Both defaults are 500000, so when neither key is set the allowed deposit range is that
     * single amount.
     */
    public double getEstateMaxDeposit() { return plugin.getConfig().getDouble("real_estate.max_deposit", 500000.0); }
    public int getEstatePayoutIntervalDays() { return plugin.getConfig().getInt("real_estate.payout_interval_days", 7); }
    public double getEstateMinPercent() { return plugin.getConfig().getDouble("real_estate.min_percent", 2.0); }
    public double getEstateMaxPercent() { return plugin.getConfig().getDouble("real_estate.max_percent", 4.0); }

    // Events
    public int getEventIntervalMin() { return plugin.getConfig().getInt("events.interval_min_days", 7); }
    public int getEventIntervalMax() { return plugin.getConfig().getInt("events.interval_max_days", 14); }
    public int getEventDurationDays() { return plugin.getConfig().getInt("events.event_duration_days", 5); }
    /**
     * The path is built by concatenation: event "crash" and key "price" read
     * "events.modifiers.crash.price", and def is returned when that path is absent.
     */
    public double getEventModifier(String event, String key, double def) {
        return plugin.getConfig().getDouble("events.modifiers." + event + "." + key, def);
    }

    // Trust Levels (returns map of level key -> config)
    public Map<String, TrustLevelConfig> getTrustLevels() {
        // A LinkedHashMap keeps the levels in the order getKeys yields them.
        Map<String, TrustLevelConfig> levels = new LinkedHashMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("trust.levels");
        // A missing section gives an empty map, never null.
        if (section == null) return levels;
        // false limits this to direct children, so each key is one level entry.
        for (String key : section.getKeys(false)) {
            String nameCs = section.getString(key + ".name_cs", key);
            String nameEn = section.getString(key + ".name_en", key);
            // French and German fall back to the English name, which itself falls back to the key:
            // a level "gold" with only name_cs set gets "gold" for en, fr and de.
            String nameFr = section.getString(key + ".name_fr", nameEn);
            String nameDe = section.getString(key + ".name_de", nameEn);
            // Unset min_points or max_loan become 0.
            double min = section.getDouble(key + ".min_points", 0);
            double maxLoan = section.getDouble(key + ".max_loan", 0);
            levels.put(key, new TrustLevelConfig(nameCs, nameEn, nameFr, nameDe, min, maxLoan));
        }
        return levels;
    }

    // Stocks
    public List<StockConfig> getStocks() {
        List<StockConfig> stocks = new ArrayList<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("exchange.stocks");
        // A missing section gives an empty list, never null.
        if (section == null) return stocks;
        for (String key : section.getKeys(false)) {
            String nameCs = section.getString(key + ".name_cs", key);
            String nameEn = section.getString(key + ".name_en", key);
            String nameFr = section.getString(key + ".name_fr", nameEn);
            String nameDe = section.getString(key + ".name_de", nameEn);
            double base = section.getDouble(key + ".base_price", 1000.0);
            double vol = section.getDouble(key + ".volatility", 0.1);
            // Unlike trust levels, the section key is kept inside the record as the stock id.
            stocks.add(new StockConfig(key, nameCs, nameEn, nameFr, nameDe, base, vol));
        }
        return stocks;
    }

    public record TrustLevelConfig(String nameCs, String nameEn, String nameFr, String nameDe, double minPoints, double maxLoan) {}
    public record StockConfig(String id, String nameCs, String nameEn, String nameFr, String nameDe, double basePrice, double volatility) {}
}
