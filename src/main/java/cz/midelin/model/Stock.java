/*
 * Immutable stock snapshot holding prices and names in four languages, with helpers for the
 * localized name and percentage changes.
 */
package cz.midelin.model;

public record Stock(
        String id,
        String nameCs, String nameEn, String nameFr, String nameDe,
        double basePrice,
        double currentPrice,
        double prevPrice,
        double volatility
) {
    public String getName(String lang) {
        // Any language code other than cs, fr or de falls back to the English name.
        return switch (lang) {
            case "cs" -> nameCs;
            case "fr" -> nameFr;
            case "de" -> nameDe;
            default -> nameEn;
        };
    }

    public double changePercent() {
        // A non-positive previous price returns 0 instead of dividing by zero; from 50 to 55 the
        // change is 10%.
        if (prevPrice <= 0) return 0;
        return ((currentPrice - prevPrice) / prevPrice) * 100.0;
    }

    public double totalChangePercent() {
        // This measures the change against the base price, again returning 0 when that base is
        // non-positive.
        if (basePrice <= 0) return 0;
        return ((currentPrice - basePrice) / basePrice) * 100.0;
    }
}
