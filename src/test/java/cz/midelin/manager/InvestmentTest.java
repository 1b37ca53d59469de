/*
 * Covers the three products behind the bank menu's slot 15 screen: Dzin (10) and Bibi Estate (12)
 * take an amount through a prompt and build up earnings, while Monkey Group (14) is a one-time
 * entry fee. Earnings are written straight to the database, then the product screen's withdraw
 * (11) and close (15) buttons are clicked, and the wallet, tile text and logged transactions are
 * checked. The last tests call InvestmentManager directly to check creation rules and a daily cap
 * on earnings withdrawn across both products.
 */
package cz.midelin.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.midelin.PluginTestBase;
import cz.midelin.standin.StandinPlayer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class InvestmentTest extends PluginTestBase {

    /**
     * Opens /bank, goes to the investment screen via slot 15, then clicks each given slot in
     * order.
     */
    private void open(StandinPlayer p, int... slots) {
        server.dispatchCommand(p, "/bank");
        server.click(p, 15);
        for (int s : slots) server.click(p, s);
    }

    private String create(StandinPlayer p, int investment, String amount) {
        open(p, investment);
        prompt(p, 13, amount);
        return lastMessage(p);
    }

    /**
     * Maps each transaction type to its amount; Collectors.toMap throws on a repeated key, so
     * these comparisons also require each type to be logged only once.
     */
    private Map<Object, Object> transactions(StandinPlayer p) {
        return plugin.getDatabase().getPlayerTransactions(p.getUniqueId(), 0, 50).stream()
                .collect(Collectors.toMap(t -> t.get("type"), t -> t.get("amount")));
    }

    @Test
    void dzinCreateWithdrawClose() {
        StandinPlayer steve = join("Steve", 1_500_000);
        // 1500000 minus the 1000000 invested leaves 500000.
        assertEquals("You invested 1000000 CZK with Dzin.", create(steve, 10, "1000000"));
        assertEquals(500_000, vault(steve));
        plugin.getDatabase().updateDzinEarnings(steve.getUniqueId(), 50_000);
        open(steve, 10);
        assertTrue(slot(steve, 13).endsWith("Principal: 1000000 CZK\nEarnings: 50000 CZK"));
        // Withdrawing the 50000 earnings keeps the principal; closing then pays principal plus the
        // new 20000, which is 1020000, for a wallet of 550000 + 1020000 = 1570000.
        server.click(steve, 11);
        assertEquals("You withdrew 50000 CZK of earnings.", lastMessage(steve));
        assertTrue(slot(steve, 13).endsWith("Earnings: 0 CZK"));
        plugin.getDatabase().updateDzinEarnings(steve.getUniqueId(), 20_000);
        server.click(steve, 15);
        assertEquals("Investment closed, you received 1020000 CZK.", lastMessage(steve));
        assertEquals(1_570_000, vault(steve));
        assertTrue(slot(steve, 13).startsWith("Invest with Dzin"));
        assertEquals(Map.of("dzin_create", 1e6, "dzin_withdraw", 5e4, "dzin_close", 1.02e6), transactions(steve));
    }

    @Test
    void estateCreateWithdrawClose() {
        StandinPlayer steve = join("Steve", 600_000);
        // The wallet goes 600000 - 500000 = 100000, then + 15000 rent, then + 505000 on sale,
        // which is 620000.
        assertEquals("You bought a property for 500000 CZK.", create(steve, 12, "500000"));
        assertEquals(100_000, vault(steve));
        plugin.getDatabase().updateEstateEarnings(steve.getUniqueId(), 15_000);
        open(steve, 12);
        assertTrue(slot(steve, 13).endsWith("Price paid: 500000 CZK\nRent collected: 15000 CZK"));
        server.click(steve, 11);
        assertEquals("You withdrew 15000 CZK of rent.", lastMessage(steve));
        plugin.getDatabase().updateEstateEarnings(steve.getUniqueId(), 5_000);
        server.click(steve, 15);
        assertEquals("Property sold, you received 505000 CZK.", lastMessage(steve));
        assertEquals(620_000, vault(steve));
        assertTrue(slot(steve, 13).startsWith("Buy a property"));
        assertEquals(Map.of("estate_create", 5e5, "estate_withdraw", 1.5e4, "estate_close", 5.05e5), transactions(steve));
    }

    @Test
    void monkeyGroupTakesTheFeeOnce() {
        StandinPlayer steve = join("Steve", 300_000), poor = join("Poor", 1_000);
        // Clicking the tile joins at once for 250000 (300000 to 50000); a second click is refused
        // and only one fee is logged, and a player with 1000 cannot join at all.
        open(steve, 14);
        assertEquals("Welcome to Monkey Group! You will be paid every day.", lastMessage(steve));
        server.click(steve, 14);
        assertEquals("You are already a member of Monkey Group.", lastMessage(steve));
        assertEquals(50_000, vault(steve));
        assertEquals(Map.of("monkey_join", 2.5e5), transactions(steve));
        open(poor, 14);
        assertEquals("You cannot afford the Monkey Group entry fee.", lastMessage(poor));
        assertEquals(1_000, vault(poor));
    }

    @Test
    void creationRules() throws IOException {
        // Raises the Bibi Estate maximum price from 500000 to 900000, so 499999 and 900001 fall
        // just outside the range.
        config("max_deposit: 500000.0", "max_deposit: 900000.0");
        StandinPlayer steve = join("Steve", 2_000_000), poor = join("Poor", 10), bad = join("Bad", 2_000_000);
        plugin.getBlacklistManager().setBlacklisted(bad.getUniqueId(), true, "Admin");
        assertEquals("Invalid amount.", create(steve, 10, "abc"));
        // Comma decimals are invalid, and 999999 is one below Dzin's minimum.
        assertEquals("Invalid amount.", create(steve, 10, "1000000,50"));
        assertEquals("The amount is below Dzin's minimum deposit.", create(steve, 10, "999999"));
        for (String amount : List.of("499999", "900001"))
            assertEquals("That amount is outside the Bibi Estate price range.", create(steve, 12, amount));
        // Neither the poor nor the blacklisted player loses money on refused attempts.
        assertEquals("You do not have enough money.", create(poor, 10, "1000000"));
        assertEquals("You do not have enough money.", create(poor, 12, "500000"));
        assertEquals("You are blacklisted by the bank.", create(bad, 10, "1000000"));
        assertEquals("You are blacklisted by the bank.", create(bad, 12, "500000"));
        create(steve, 10, "1000000");
        create(steve, 12, "900000");
        // With one of each already open, a second of either returns has_active; Steve spent
        // 1000000 + 900000 of 2000000, leaving 100000.
        assertEquals("has_active", plugin.getInvestmentManager().createDzin(steve, 1_000_000));
        assertEquals("has_active", plugin.getInvestmentManager().createEstate(steve, 500_000));
        assertEquals(100_000, vault(steve));
        assertEquals(10, vault(poor));
        assertEquals(2_000_000, vault(bad));
    }

    @Test
    void earningsWithdrawalsStayWithinTheDailyCap() {
        StandinPlayer steve = join("Steve", 1_500_000);
        UUID id = steve.getUniqueId();
        InvestmentManager investments = plugin.getInvestmentManager();
        investments.createDzin(steve, 1_000_000);
        investments.createEstate(steve, 500_000);
        plugin.getDatabase().updateDzinEarnings(id, 600_000);
        plugin.getDatabase().updateEstateEarnings(id, 1_000);
        // 600000 of Dzin earnings against a 500000 daily cap pay only 500000 and leave 100000 in
        // the investment; the estate's 1000 and a second Dzin withdrawal then pay 0, because both
        // products draw on the same cap.
        assertEquals(500_000, investments.withdrawDzinEarnings(steve));
        assertEquals(0, investments.withdrawEstateEarnings(steve));
        assertEquals(0, investments.withdrawDzinEarnings(steve));
        assertEquals(100_000.0, investments.getDzinInvestment(id).get("earnings"));
        // Backdating the daily earned record by 86400000 ms (one day) frees the cap, so 100000 and
        // 1000 pay out: wallet 0 + 500000 + 100000 + 1000 = 601000.
        plugin.getDatabase().setDailyEarned(id, 500_000, System.currentTimeMillis() - 86_400_000L);
        assertEquals(100_000, investments.withdrawDzinEarnings(steve));
        assertEquals(1_000, investments.withdrawEstateEarnings(steve));
        assertEquals(601_000, vault(steve));
    }
}
