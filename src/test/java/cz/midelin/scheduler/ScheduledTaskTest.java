/*
 * Tests the scheduled daily work by moving two clocks: epochDay shifts the database's epoch start
 * so that many real days appear to have passed, and gameDay sets the world time and ticks so the
 * daily task runs within that game day. Between them the tests cover the news broadcast, loan
 * reminders and overdue trust penalties, investment payouts, market events with their effects and
 * expiry, and foreclosure ending in a bank ban. Several checks depend on whether something happens
 * once per real day or once per game day.
 */
package cz.midelin.scheduler;

import cz.midelin.PluginTestBase;
import cz.midelin.model.Loan;
import cz.midelin.model.Stock;
import cz.midelin.standin.StandinPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ScheduledTaskTest extends PluginTestBase {

    /**
     * Moves the epoch start back by day times 86400000 ms, the length of a real day.
     */
    private void epochDay(long day) {
        plugin.getDatabase().setEpochStart(System.currentTimeMillis() - day * 86_400_000L);
    }

    /** Sets the world to the start of that game day, then ticks until DailyTask has run once in it. */
    private void gameDay(long day) {
        // A game day is 24000 ticks of world time; the 1200 ticks that follow give the daily task
        // its run.
        server.getWorld().setFullTime(day * 24_000);
        server.tick(1200);
    }

    private void nextGameDay() {
        // Moves to the game day after the one the market last recorded.
        gameDay(plugin.getMarketGameDay() + 1);
    }

    private long count(UUID id, String type) {
        return plugin.getDatabase().getPlayerTransactions(id, 0, 50).stream().filter(t -> type.equals(t.get("type"))).count();
    }

    /**
     * Replaces the active loan with one that keeps its id, amount and rate but has both debt
     * fields set to debt and the given due day.
     */
    private void setDebt(StandinPlayer player, double debt, long dueDay) {
        Loan loan = plugin.getLoanManager().getActiveLoan(player.getUniqueId());
        plugin.getDatabase().updateLoan(new Loan(loan.id(), player.getUniqueId(), loan.amount(), loan.interestRate(),
                debt, debt, dueDay, true));
    }

    /**
     * The second-to-last message, the one just before a news footer line.
     */
    private String beforeFooter(StandinPlayer player) {
        List<String> messages = player.getMessages();
        return messages.get(messages.size() - 2);
    }

    @Test
    void dailyTaskPublishesMarketNewsOnEachNewGameDay() {
        StandinPlayer alice = join("Alice", 0), bob = join("Bob", 0);

        // One full game day of ticks gives each player a single three-line news post; after 22800
        // more ticks nothing new has arrived, and the next 1200 bring one more post.
        server.tick(24_000);

        for (StandinPlayer player : List.of(alice, bob)) {
            assertEquals(List.of("======= MideLin News =======",
                    "📊 Burza:  BIBI ▼ -12.5%  IRON ▼ -3.7%  FARM ▲ +0.4%  ENCH ▼ -10.5%",
                    "=============================="), player.getMessages());
        }
        alice.getMessages().clear();
        server.tick(22_800);
        assertTrue(alice.getMessages().isEmpty());
        server.tick(1200);
        assertEquals(3, alice.getMessages().size());
    }

    @Test
    void reminderTaskRemindsAndWarnsLoanHolders() {
        epochDay(1);
        StandinPlayer alice = join("Alice", 0), bob = join("Bob", 0);
        UUID id = alice.getUniqueId();
        plugin.getLoanManager().takeLoan(alice, 100_000);
        plugin.getLoanManager().takeLoan(bob, 100_000);
        // Bob's debt of 600000 is over the 500000 threshold named in the daily warning he
        // receives.
        setDebt(bob, 600_000, 31);

        server.tick(48_000);
        assertEquals("==============================", lastMessage(alice));
        assertEquals("Warning: with a debt above 500000 CZK the bank takes 50% of your money each day.", lastMessage(bob));

        // Near the due day Alice gets a reminder; once it has passed she gets an overdue notice
        // and loses trust points.
        epochDay(30);
        server.tick(48_000);
        assertEquals("Reminder: your loan payment is due soon. Debt: 110000 CZK, minimum payment: 5500 CZK.",
                lastMessage(alice));

        plugin.getDatabase().setTrustPoints(id, 100);
        epochDay(32);
        server.tick(48_000);
        assertEquals("Your loan is overdue! Debt: 110000 CZK, minimum payment: 5500 CZK. You lose trust points.",
                lastMessage(alice));
        // The penalty is 10 points per real day: more ticks within day 32 keep 90, and day 33
        // brings it to 80.
        assertEquals(90, plugin.getTrustManager().getPoints(id), "one penalty a real day, from DailyTask or the reminder");
        server.tick(48_000);
        assertEquals(90, plugin.getTrustManager().getPoints(id));
        epochDay(33);
        server.tick(48_000);
        assertEquals(80, plugin.getTrustManager().getPoints(id));
    }

    @Test
    void payoutsComeOncePerDay() {
        StandinPlayer alice = join("Alice", 0);
        UUID id = alice.getUniqueId();
        plugin.getDatabase().joinMonkeyGroup(id);
        plugin.getDatabase().createDzinInvestment(id, 1_000_000);
        plugin.getDatabase().createEstateInvestment(id, 500_000);
        plugin.getDatabase().setLastEventDay(69);

        epochDay(69);
        // Monkey Group pays into the wallet once per real day: two game days in day 69 give 1000,
        // and two more in day 70 give another 1000, for 2 payouts.
        nextGameDay();
        nextGameDay();
        assertEquals(1000, vault(alice));
        assertEquals(0, count(id, "dzin_payout") + count(id, "estate_payout"));

        epochDay(70);
        nextGameDay();
        nextGameDay();
        assertEquals(2000, vault(alice));
        assertEquals(2, count(id, "monkey_payout"));
        assertEquals(1, count(id, "dzin_payout"));
        assertEquals(1, count(id, "estate_payout"));
        // Dzin adds 50000 to its earnings, 5% of 1000000, while estate rent on 500000 varies
        // between 10000 and 20000.
        assertEquals(50_000, (double) plugin.getDatabase().getDzinInvestment(id).get("earnings"), 0.01);
        double rent = (double) plugin.getDatabase().getEstateInvestment(id).get("earnings");
        assertTrue(rent >= 10_000 && rent <= 20_000, "rent " + rent);
    }

    @Test
    void marketEventsAreScheduledChangeTheMarketAndExpire() {
        StandinPlayer alice = join("Alice", 0);
        plugin.getDatabase().setTrustPoints(alice.getUniqueId(), 50);
        epochDay(14);
        nextGameDay();
        // On day 14 some event starts, and the first line of its news is sent just before the
        // footer.
        String event = plugin.getEventManager().getActiveEventType();
        assertNotNull(event);
        assertEquals(plain(plugin.getMessageManager().getList("news." + event).get(0)), beforeFooter(alice));

        // Forces CRISIS with the current expiry; day 18 then drops every stock below 75% of its
        // earlier price, and a 200000 loan is refused with crisis_limit.
        plugin.getDatabase().setActiveEvent("CRISIS", plugin.getDatabase().getEventExpiry());
        List<Stock> before = plugin.getExchangeManager().getAllStocks();
        epochDay(18);
        nextGameDay();
        assertTrue(alice.getMessages().contains(
                "Financial crisis! Stocks crash, Bibi Estate pays no rent and loans are limited."));
        for (Stock stock : before) {
            assertTrue(plugin.getExchangeManager().getStock(stock.id()).currentPrice() < stock.currentPrice() * 0.75);
        }
        assertEquals("crisis_limit", plugin.getLoanManager().takeLoan(alice, 200_000));

        // By day 20 the event has expired, the calm news is sent and the same loan succeeds.
        epochDay(20);
        nextGameDay();
        assertNull(plugin.getEventManager().getActiveEventType());
        assertEquals("The markets have calmed down. No special event is active.", beforeFooter(alice));
        assertEquals("success", plugin.getLoanManager().takeLoan(alice, 200_000));
    }

    @Test
    void debtorsAreForeclosedAndBannedFromTheBank() {
        epochDay(1);
        StandinPlayer alice = join("Alice", 0), bob = join("Bob", 0);
        UUID id = alice.getUniqueId();
        plugin.getLoanManager().takeLoan(alice, 100_000);
        plugin.getLoanManager().takeLoan(bob, 100_000);
        setDebt(bob, 600_000, 31);
        plugin.getDatabase().createDzinInvestment(id, 1_000_000);

        epochDay(40);
        // At day 40 Bob's overdue 600000 debt triggers a foreclosure of half his 100000 wallet,
        // which comes off the debt; Alice's smaller debt leaves her wallet alone.
        nextGameDay();
        assertEquals(50_000, vault(bob));
        assertEquals(550_000, plugin.getLoanManager().getActiveLoan(bob.getUniqueId()).remainingDebt(), 0.01);
        assertEquals(1, count(bob.getUniqueId(), "foreclosure"));
        assertEquals(100_000, vault(alice));

        // Bob's loan is made current (due day 41) for one game day and then overdue again, while
        // Alice stays overdue throughout.
        long firstOverdue = plugin.getMarketGameDay();
        setDebt(bob, 400_000, 41);
        nextGameDay();
        setDebt(bob, 400_000, 31);
        // At 1007 game days after the first overdue day Alice is only short of funds; at 1008 she
        // is blacklisted and her Dzin investment is gone, while Bob, current for one day in
        // between, is not banned.
        gameDay(firstOverdue + 1007);
        assertEquals("insufficient", plugin.getBankManager().withdraw(alice, 1));
        gameDay(firstOverdue + 1008);
        assertEquals("blacklisted", plugin.getBankManager().withdraw(alice, 1));
        assertEquals("insufficient", plugin.getBankManager().withdraw(bob, 1), "Bob caught up in between");
        assertFalse(plugin.getDatabase().hasDzinInvestment(id));
    }
}
