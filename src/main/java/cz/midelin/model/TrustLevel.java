/*
 * Immutable trust level copied from one configuration entry. Its key is the entry's map key.
 * `TrustManager` sorts the levels by minimum points to decide a player's rank and loan limit.
 */
package cz.midelin.model;

import cz.midelin.config.ConfigManager;

public class TrustLevel {

    private final String key;
    private final String nameCs, nameEn, nameFr, nameDe;
    /**
     * The threshold a player's points must reach for `TrustManager.getLevel` to select this level.
     */
    private final double minPoints;
    private final double maxLoan;

    public TrustLevel(String key, ConfigManager.TrustLevelConfig config) {
        this.key = key;
        this.nameCs = config.nameCs();
        this.nameEn = config.nameEn();
        this.nameFr = config.nameFr();
        this.nameDe = config.nameDe();
        this.minPoints = config.minPoints();
        this.maxLoan = config.maxLoan();
    }

    public String getKey() { return key; }

    public String getName(String lang) {
        // Any language code other than cs, fr or de falls back to the English name.
        return switch (lang) {
            case "cs" -> nameCs;
            case "fr" -> nameFr;
            case "de" -> nameDe;
            default -> nameEn;
        };
    }

    public double getMinPoints() { return minPoints; }
    public double getMaxLoan() { return maxLoan; }
}
