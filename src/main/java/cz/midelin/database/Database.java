/*
 * Declares the storage contract behind the plugin's economy: per-player bank balance, trust
 * points, blacklist and bank ban; loans with repayments and penalty and default days; two
 * investment kinds and group membership; stock prices and per-player portfolios; global event and
 * processing-day state; daily earned and withdrawn counters; and transaction history. Players are
 * keyed by UUID, loans and transactions by int id, stocks by string id. Every other part of the
 * plugin that persists state goes through these methods.
 */
package cz.midelin.database;

import cz.midelin.model.Loan;
import cz.midelin.model.Stock;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface Database {

    void init();

    void close();

    // Players
    void createPlayer(UUID playerId);

    boolean playerExists(UUID playerId);

    double getBankBalance(UUID playerId);

    void setBankBalance(UUID playerId, double balance);

    double adjustBankBalance(UUID playerId, double delta);

    double getTrustPoints(UUID playerId);

    void setTrustPoints(UUID playerId, double points);

    void addTrustPoints(UUID playerId, double points);

    boolean isBlacklisted(UUID playerId);

    void setBlacklisted(UUID playerId, boolean blacklisted);

    // Loans
    int createLoan(Loan loan);

    Loan getActiveLoan(UUID playerId);

    List<Loan> getActiveLoans();

    void updateLoan(Loan loan);

    void closeLoan(int loanId);

    boolean hasActiveLoan(UUID playerId);

    void addRepayment(int loanId, UUID repaidBy, double amount);

    double getTotalRepaid(int loanId);

    // Dzin Investments
    int createDzinInvestment(UUID playerId, double initial);

    /**
     * The map's keys are not fixed by this contract, so callers and implementations must agree on
     * them.
     */
    Map<String, Object> getDzinInvestment(UUID playerId);

    void updateDzinEarnings(UUID playerId, double amount);

    void closeDzinInvestment(UUID playerId);

    boolean hasDzinInvestment(UUID playerId);

    List<UUID> getAllDzinInvestors();

    // Monkey Group
    void joinMonkeyGroup(UUID playerId);

    boolean isMonkeyMember(UUID playerId);

    List<UUID> getAllMonkeyMembers();

    long getMonkeyLastPayoutDay(UUID playerId);

    void setMonkeyLastPayoutDay(UUID playerId, long day);

    // Real Estate Investments
    int createEstateInvestment(UUID playerId, double initial);

    Map<String, Object> getEstateInvestment(UUID playerId);

    void updateEstateEarnings(UUID playerId, double amount);

    void closeEstateInvestment(UUID playerId);

    boolean hasEstateInvestment(UUID playerId);

    List<UUID> getAllEstateInvestors();

    // Stock Exchange
    void initStocks(List<Stock> stocks);

    List<Stock> getAllStocks();

    Stock getStock(String stockId);

    void updateStockPrice(String stockId, double newPrice);

    void setStockPrevPrice(String stockId, double prevPrice);

    int getPortfolioShares(UUID playerId, String stockId);

    double getPortfolioAvgPrice(UUID playerId, String stockId);

    void setPortfolio(UUID playerId, String stockId, int shares, double avgPrice);

    /** Every player's holdings: stock id -> a map with "shares" and "avg_price". */
    Map<UUID, Map<String, Object>> getAllPortfolios();

    // Events
    String getActiveEvent();

    long getEventExpiry();

    void setActiveEvent(String eventType, long expiryDay);

    void clearActiveEvent();

    long getLastProcessedDay();

    void setLastProcessedDay(long day);

    /**
     * Market timing is kept twice, as a tick count and as a game day, through separate getter and
     * setter pairs.
     */
    long getLastMarketTime();

    void setLastMarketTime(long ticks);

    long getLastMarketGameDay();

    void setLastMarketGameDay(long day);

    void setLoanPenaltyDay(int loanId, long day);

    long getLoanPenaltyDay(int loanId);

    void setLoanDefaultStartDay(int loanId, long day);

    long getLoanDefaultStartDay(int loanId);

    boolean isBankBanned(UUID playerId);

    void setBankBanned(UUID playerId, boolean banned);

    boolean isCheckRedeemed(UUID checkId);

    void setCheckRedeemed(UUID checkId, UUID redeemedBy);

    void closeAllInvestments(UUID playerId);

    void setEpochStart(long millis);

    long getEpochStart();

    long getLastEventDay();

    void setLastEventDay(long day);

    double getDailyEarned(UUID playerId);

    long getDailyEarnedSince(UUID playerId);

    void setDailyEarned(UUID playerId, double amount, long since);

    void addDailyEarned(UUID playerId, double amount);

    void resetDailyEarned(UUID playerId);

    /**
     * Unlike addDailyEarned, the cap is passed together with the amount, so the limit is applied
     * within the same call that records the earning.
     */
    double earnDailyAtomic(UUID playerId, double amount, double cap);

    double getDailyWithdrawn(UUID playerId);

    long getDailyWithdrawnSince(UUID playerId);

    /**
     * Mirrors earnDailyAtomic for withdrawals, taking the cap in the same call.
     */
    double withdrawDailyAtomic(UUID playerId, double amount, double cap);

    void addTransaction(UUID playerId, String type, double amount, String description);

    void removeMonkeyMember(UUID playerId);

    void adjustLoanDebt(UUID playerId, double delta);

    // Transaction history
    List<Map<String, Object>> getPlayersWithTransactions();

    /**
     * Whether page counts from 0 or 1 is not fixed by this signature.
     */
    List<Map<String, Object>> getPlayerTransactions(UUID playerId, int page, int pageSize);

    int getPlayerTransactionCount(UUID playerId);

    /**
     * Marks a transaction by its int id and stores a note; isTransactionReverted reads the flag
     * back.
     */
    void setTransactionReverted(int id, String note);

    boolean isTransactionReverted(int id);
}
