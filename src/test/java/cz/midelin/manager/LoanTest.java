/*
 * Tests loans through the bank menu: slot 10 opens the borrow screen with its prompt at 13, and
 * slot 11 the repayment screen with fixed payment buttons 10 to 13, a chat amount on 14 and the
 * rest of the debt on 15. Debt is read from LoanManager's active loan. The tests check how trust
 * rank, crisis and subsidy events, the blacklist and the chat-thread handoff affect borrowing and
 * repayment.
 */
package cz.midelin.manager;

import cz.midelin.PluginTestBase;
import cz.midelin.standin.StandinInventory;
import cz.midelin.standin.StandinPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;

class LoanTest extends PluginTestBase {

    private String borrow(StandinPlayer player, String amount) {
        server.dispatchCommand(player, "/bank");
        server.click(player, 10);
        prompt(player, 13, amount);
        return lastMessage(player);
    }

    private void openRepay(StandinPlayer player) {
        server.dispatchCommand(player, "/bank");
        server.click(player, 11);
    }

    /**
     * Remaining debt of the active loan, or 0 when there is none.
     */
    private double debt(StandinPlayer player) {
        var loan = plugin.getLoanManager().getActiveLoan(player.getUniqueId());
        return loan == null ? 0 : loan.remainingDebt();
    }

    /**
     * Reads the "Pay N CZK" figure from a button's text, clicks the button, and expects the wallet
     * and the debt both to fall by N; the delta of 1 covers N being shown rounded.
     */
    private void assertPays(StandinPlayer player, int button) {
        Matcher shown = Pattern.compile("Pay (\\d+) CZK").matcher(slot(player, button));
        assertTrue(shown.find(), slot(player, button));
        double amount = Double.parseDouble(shown.group(1));
        double vault = vault(player);
        double debt = debt(player);
        server.click(player, button);
        assertEquals(vault - amount, vault(player), 1);
        assertEquals(debt - amount, debt(player), 1);
    }

    @Test
    void takeLoanThroughTheMenu() {
        StandinPlayer alex = join("Alex", 10_000);
        server.dispatchCommand(alex, "/bank");
        server.click(alex, 10);
        // Default trust shows a 100000 limit; borrowing 80000 raises the 10000 wallet to 90000 and
        // records 88000 of debt (10% on top) with a 4400 minimum, 5% of the debt.
        assertTrue(slot(alex, 13).contains("Max loan: 100000 CZK"), slot(alex, 13));

        assertEquals("You borrowed 80000 CZK.", borrow(alex, "80000"));

        assertEquals(90_000, vault(alex));
        server.dispatchCommand(alex, "/bank");
        server.click(alex, 10);
        assertTrue(slot(alex, 13).contains("Debt: 88000 CZK"), slot(alex, 13));
        assertTrue(slot(alex, 13).contains("Minimum payment: 4400 CZK\nDays left: 30"), slot(alex, 13));
        assertEquals("loan_taken",
                plugin.getDatabase().getPlayerTransactions(alex.getUniqueId(), 0, 50).get(0).get("type"));
    }

    @Test
    void loanIsTakenOnTheMainThread() {
        StandinPlayer alex = join("Alex", 0);
        server.dispatchCommand(alex, "/bank");
        server.click(alex, 10);
        server.click(alex, 13);
        server.getPluginManager().callEvent(new AsyncPlayerChatEvent(alex, "80000"));
        assertEquals(0, vault(alex), "not on the chat thread");
        server.tick(1);
        assertEquals(80_000, vault(alex));
    }

    @Test
    void repayThroughTheMenu() {
        StandinPlayer alex = join("Alex", 20_000);
        borrow(alex, "100000");
        openRepay(alex);
        // 100000 borrowed gives 110000 of debt and a 5500 minimum; each fixed button is then paid
        // in turn, then 1000 by chat.
        assertTrue(slot(alex, 4).contains("Debt: 110000 CZK\nMinimum payment: 5500 CZK"), slot(alex, 4));

        for (int button = 10; button <= 13; button++) assertPays(alex, button);
        server.click(alex, 14);
        server.chat(alex, "1000");
        assertEquals("You repaid 1000 CZK.", lastMessage(alex));
        openRepay(alex);
        double rest = debt(alex);
        // Button 15 offers the whole remaining debt rounded to whole CZK; paying it ends the loan
        // and returns the player to the main bank menu.
        assertTrue(slot(alex, 15).contains("Pay " + Math.round(rest) + " CZK"), slot(alex, 15));
        server.click(alex, 15);

        assertEquals("Your loan is fully paid off!", lastMessage(alex));
        assertNull(plugin.getLoanManager().getActiveLoan(alex.getUniqueId()));
        // The wallet ends at 20000 + 100000 - 110000 = 10000, and the trust tile now shows 11
        // points, Regular rank and a 250000 limit.
        assertEquals(10_000, vault(alex), 0.01);
        assertEquals("MideLin Bank", plain(((StandinInventory) alex.getOpenMenu()).getTitle()));
        assertTrue(slot(alex, 14).contains("Rank: Regular\nPoints: 11\nMax loan: 250000 CZK"), slot(alex, 14));
    }

    @Test
    void loanRules() {
        StandinPlayer alex = join("Alex", 0);
        // 100001 is one over the default 100000 limit and 0 is too low; 50 trust points give
        // Trusted rank and a 500000 limit.
        assertEquals("That exceeds your maximum loan of 100000 CZK.", borrow(alex, "100001"));
        assertEquals("The amount is too low.", borrow(alex, "0"));
        plugin.getDatabase().setTrustPoints(alex.getUniqueId(), 50);
        server.dispatchCommand(alex, "/bank");
        assertTrue(slot(alex, 14).contains("Rank: Trusted\nPoints: 50\nMax loan: 500000 CZK"), slot(alex, 14));
        assertEquals("That exceeds your maximum loan of 500000 CZK.", borrow(alex, "500001"));

        // An active CRISIS refuses 100001; replacing it with SUBSIDY lets 400000 through with
        // 420000 of debt, 5% on top instead of 10%.
        plugin.getDatabase().setActiveEvent("CRISIS", plugin.getCurrentDay() + 5);
        assertEquals("During the crisis the bank lends only small amounts.", borrow(alex, "100001"));
        assertEquals(0, vault(alex));
        plugin.getDatabase().setActiveEvent("SUBSIDY", plugin.getCurrentDay() + 5);
        assertEquals("You borrowed 400000 CZK.", borrow(alex, "400000"));
        assertEquals(420_000, debt(alex));

        // A second loan while one is open returns has_active and pays nothing.
        assertEquals("has_active", plugin.getLoanManager().takeLoan(alex, 1000));
        assertEquals(400_000, vault(alex));

        StandinPlayer bob = join("Bob", 0);
        plugin.getBlacklistManager().setBlacklisted(bob.getUniqueId(), true, "Admin");
        assertEquals("You are blacklisted by the bank.", borrow(bob, "1000"));
        assertEquals(0, vault(bob));
    }

    @Test
    void repaymentRules() {
        StandinPlayer alex = join("Alex", 0);
        openRepay(alex);
        assertEquals("You have no debt to repay.", lastMessage(alex));
        assertEquals("MideLin Bank", plain(((StandinInventory) alex.getOpenMenu()).getTitle()));
        borrow(alex, "100000");
        // 10000 is left, so button 12, the full payoff and a 50000 chat payment are all refused
        // and the debt stays at 110000.
        server.getEconomy().withdrawPlayer(alex, 90_000);
        openRepay(alex);
        server.click(alex, 12);
        assertEquals("You do not have enough money for this payment.", lastMessage(alex));
        server.click(alex, 15);
        assertEquals("You do not have enough money for this payment.", lastMessage(alex));
        server.click(alex, 14);
        server.chat(alex, "50000");
        assertEquals("You do not have enough money for this payment.", lastMessage(alex));
        assertEquals(110_000, debt(alex));
        openRepay(alex);

        // Button 10 pays the 5500 minimum, leaving 104500; the next minimum is 5% of that, 5225,
        // and the days left stay at 30.
        server.click(alex, 10);
        assertEquals("Payment done. Next minimum payment: 5225 CZK.", lastMessage(alex));
        assertEquals(104_500, debt(alex));
        assertTrue(slot(alex, 4).endsWith("Days left: 30"), slot(alex, 4));
        server.click(alex, 14);
        server.chat(alex, "30");
        assertEquals("You repaid 30 CZK.", lastMessage(alex));
        assertEquals(104_470, debt(alex));

        // A 150000 chat payment above the 104470 debt still closes the loan, and the wallet ends
        // at 4470 + 200000 - 104470 = 100000, so only the debt is taken.
        server.getEconomy().give(alex, 200_000);
        openRepay(alex);
        server.click(alex, 14);
        server.chat(alex, "150000");
        assertEquals("Your loan is fully paid off!", lastMessage(alex));
        assertNull(plugin.getLoanManager().getActiveLoan(alex.getUniqueId()));
        assertEquals(100_000, vault(alex), 0.01);
    }
}
