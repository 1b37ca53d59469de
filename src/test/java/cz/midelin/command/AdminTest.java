/*
 * Checks admin features through commands and menus: transaction rollback, blacklisting and config
 * reload. Rollback is driven the way an admin does it. /bank rollback lists players, clicking one
 * lists that player's transactions, and clicking a transaction asks in chat for yes or no. The
 * tests check the restored wallets, bank balances, shares, investments and loans, and the labels
 * left in the menu. They also check refusals for a non-revertible type, a failed revert, a second
 * revert of the same row, and a player without permission.
 */
package cz.midelin.command;

import cz.midelin.PluginTestBase;
import cz.midelin.model.Loan;
import cz.midelin.standin.StandinPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AdminTest extends PluginTestBase {

    private StandinPlayer admin(String name) {
        StandinPlayer admin = join(name, 0);
        // Operator status gives the permissions that the admin commands check.
        admin.setOp(true);
        return admin;
    }

    private int find(StandinPlayer player, String text) {
        // Searches the 54 slots of a double-chest menu and returns the first slot whose text
        // contains the search string. fail throws, so a missing entry stops the test.
        for (int i = 0; i < 54; i++) if (slot(player, i).contains(text)) return i;
        return fail(text + " is not in the menu");
    }

    private void openRollback(StandinPlayer admin, StandinPlayer target) {
        server.dispatchCommand(admin, "/bank rollback");
        // Clicking the slot that names the target opens that player's transaction list.
        server.click(admin, find(admin, target.getName()));
    }

    private void revert(StandinPlayer admin, StandinPlayer target, String type, String answer) {
        openRollback(admin, target);
        // The newline after the type makes the match exact, so "Type: deposit\n" cannot hit "Type:
        // revert_deposit".
        prompt(admin, find(admin, "Type: " + type + "\n"), answer);
    }

    private int txId(StandinPlayer player, String type) {
        // Looks only at the first 50 transactions and returns the id of the first row of that
        // type. orElseThrow fails the test when there is none.
        return plugin.getDatabase().getPlayerTransactions(player.getUniqueId(), 0, 50).stream()
                .filter(tx -> type.equals(tx.get("type"))).map(tx -> (int) tx.get("id")).findFirst().orElseThrow();
    }

    @Test
    void rollbackRevertsAStockPurchase() {
        StandinPlayer steve = join("Steve", 100_000);
        // After the deposit the wallet holds 99000. Buying 3 IRON costs 3000, as the -3000 revert
        // row shows, so 99000 after the revert means the full price came back while the bank stays
        // at 1000.
        plugin.getBankManager().deposit(steve, 1000);
        plugin.getExchangeManager().buyStock(steve, "IRON", 3);
        StandinPlayer admin = admin("Admin");

        revert(admin, steve, "stock_buy", "yes");

        assertEquals("Transaction #" + txId(steve, "stock_buy") + " reverted.", lastMessage(admin));
        assertEquals(0, plugin.getExchangeManager().getShares(steve.getUniqueId(), "IRON"));
        assertEquals(99_000, vault(steve));
        assertEquals(1000, plugin.getBankManager().getBalance(steve.getUniqueId()));
        // The original row is relabelled as reverted, and a new revert_stock_buy row records the
        // reverse amount.
        assertTrue(slot(admin, find(admin, "Type: stock_buy\n")).startsWith("Reverted transaction"));
        find(admin, "Type: revert_stock_buy\nAmount: -3000 CZK");
    }

    @Test
    void rollbackUndoesEachKindOfTransaction() {
        StandinPlayer steve = join("Steve", 2_000_000), alex = join("Alex", 100_000);
        UUID id = steve.getUniqueId();
        plugin.getExchangeManager().buyStock(steve, "IRON", 3);
        plugin.getExchangeManager().sellStock(steve, "IRON", 1);
        plugin.getInvestmentManager().createDzin(steve, 1_000_000);
        plugin.getInvestmentManager().createEstate(steve, 500_000);
        plugin.getInvestmentManager().joinMonkey(steve);
        plugin.getLoanManager().takeLoan(steve, 100_000);
        plugin.getLoanManager().takeLoan(alex, 100_000);
        Loan loan = plugin.getLoanManager().getActiveLoan(alex.getUniqueId());
        // The second player's loan is rewritten with larger figures, 600000 among them, before
        // foreclosure is applied. Once the foreclosure is reverted, remainingDebt must read 600000
        // again.
        plugin.getDatabase().updateLoan(new Loan(loan.id(), alex.getUniqueId(), 100_000, 10, 600_000, 600_000, loan.nextDueDay(), true));
        plugin.getLoanManager().applyForeclosure(alex, 0);
        StandinPlayer admin = admin("Admin");

        for (String type : List.of("stock_sell", "dzin_create", "estate_create", "monkey_join", "loan_taken")) {
            // Each revert reopens the rollback menu before clicking.
            revert(admin, steve, type, "yes");
        }
        revert(admin, alex, "foreclosure", "yes");

        // Everything except the stock purchase was undone, so the wallet ends 3000 below its
        // 2000000 start and the 3 bought shares remain.
        assertEquals(1_997_000, vault(steve));
        assertEquals(3, plugin.getExchangeManager().getShares(id, "IRON"));
        assertFalse(plugin.getInvestmentManager().hasDzin(id) || plugin.getInvestmentManager().hasEstate(id)
                || plugin.getInvestmentManager().isMonkeyMember(id));
        assertNull(plugin.getLoanManager().getActiveLoan(id));
        // The second player started with 100000 and borrowed 100000. With the foreclosure
        // reverted, the wallet is back to 200000 and the loan is active again.
        assertEquals(200_000, vault(alex));
        assertEquals(600_000, plugin.getLoanManager().getActiveLoan(alex.getUniqueId()).remainingDebt());
    }

    @Test
    void rollbackRules() {
        StandinPlayer steve = join("Steve", 1_000_000);
        plugin.getInvestmentManager().createDzin(steve, 1_000_000);
        plugin.getInvestmentManager().closeDzin(steve);
        // Depositing 1000000 and withdrawing 1000 leaves 999000 in the bank, which is too little
        // to take back the 1000000 deposit.
        plugin.getBankManager().deposit(steve, 1_000_000);
        plugin.getBankManager().withdraw(steve, 1000);
        StandinPlayer admin = admin("Admin");

        revert(admin, steve, "dzin_close", "yes");
        assertEquals("A dzin_close transaction cannot be reverted.", lastMessage(admin));
        revert(admin, steve, "deposit", "no");
        assertEquals("Revert cancelled.", lastMessage(admin));
        revert(admin, steve, "deposit", "yes");
        assertEquals("Revert failed: insufficient_funds", lastMessage(admin));
        // Refused and failed reverts leave both rows labelled as ordinary transactions.
        assertTrue(slot(admin, find(admin, "Type: dzin_close\n")).startsWith("Transaction"));
        assertTrue(slot(admin, find(admin, "Type: deposit\n")).startsWith("Transaction"));
        assertEquals(999_000, plugin.getBankManager().getBalance(steve.getUniqueId()));

        // Adding 1000 brings the bank to 1000000, so the deposit can now be reverted. The wallet
        // becomes 1000 + 1000000 = 1001000 and the bank becomes 0.
        plugin.getDatabase().adjustBankBalance(steve.getUniqueId(), 1000);
        StandinPlayer alex = admin("Alex");
        // The first admin opens the list before the second admin reverts, so that stale menu still
        // shows the deposit. Answering yes there must be refused without paying a second time.
        openRollback(admin, steve);
        revert(alex, steve, "deposit", "yes");
        assertEquals(1_001_000, vault(steve));
        assertEquals(0, plugin.getBankManager().getBalance(steve.getUniqueId()));
        prompt(admin, find(admin, "Type: deposit\n"), "yes");
        assertEquals("This transaction has already been reverted.", lastMessage(admin));
        assertEquals(1_001_000, vault(steve));

        StandinPlayer bob = join("Bob", 0);
        server.dispatchCommand(bob, "/bank rollback");
        // A non-operator gets no rollback menu, and the blacklist command is refused.
        assertNull(bob.getOpenMenu());
        server.dispatchCommand(bob, "/bank blacklist Steve");
        assertEquals("[MideLin] You do not have permission to do that.", lastMessage(bob));
        assertFalse(plugin.getBlacklistManager().isBlacklisted(steve.getUniqueId()));
    }

    private List<String> services(StandinPlayer p) {
        // Calls five services in a fixed order and returns their status keys.
        return List.of(plugin.getLoanManager().takeLoan(p, 1000),
                plugin.getInvestmentManager().createDzin(p, 1_000_000),
                plugin.getExchangeManager().buyStock(p, "IRON", 1),
                plugin.getExchangeManager().sellStock(p, "IRON", 1),
                plugin.getBankManager().withdraw(p, 100));
    }

    @Test
    void blacklistRefusesTheBankUntilLifted() {
        StandinPlayer steve = join("Steve", 2_000_000);
        // The bank deposit and one IRON share are set up so that the withdrawal and the stock sale
        // in services can succeed once the blacklist is lifted.
        plugin.getBankManager().deposit(steve, 1000);
        plugin.getExchangeManager().buyStock(steve, "IRON", 1);
        StandinPlayer admin = admin("Admin");

        server.dispatchCommand(admin, "/bank blacklist Steve");
        assertEquals("[MideLin] Steve is now blacklisted.", lastMessage(admin));
        assertEquals(List.of("blacklisted", "blacklisted", "blacklisted", "blacklisted", "blacklisted"), services(steve));
        server.dispatchCommand(steve, "/bank");
        // Going through the player's own menu (slot 13, then slot 11 with 100 typed) must also end
        // in the blacklist message.
        server.click(steve, 13);
        prompt(steve, 11, "100");
        assertEquals("You are blacklisted by the bank.", lastMessage(steve));

        server.dispatchCommand(admin, "/bank unblacklist Steve");
        assertEquals("[MideLin] Steve is no longer blacklisted.", lastMessage(admin));
        assertEquals(List.of("success", "success", "success", "success", "success"), services(steve));
    }

    @Test
    void reloadAppliesTheEditedConfig() throws IOException {
        Path file = dir.resolve("plugins/MideLin/config.yml");
        // The files are edited on disk before /bank, and the menu still shows the old 100000 CZK,
        // so nothing is re-read until /bank reload.
        Files.writeString(file, Files.readString(file).replace("currency: CZK", "currency: EUR")
                .replace("max_loan: 100000\n", "max_loan: 150000\n"));
        Path messages = dir.resolve("plugins/MideLin/messages_en.yml");
        Files.writeString(messages, Files.readString(messages).replace("Configuration and messages reloaded.", "Reloaded!"));
        StandinPlayer admin = admin("Admin");
        server.dispatchCommand(admin, "/bank");
        assertTrue(slot(admin, 14).contains("Max loan: 100000 CZK"));

        server.dispatchCommand(admin, "/bank reload");
        // The confirmation already comes from the reloaded messages file.
        assertEquals("[MideLin] Reloaded!", lastMessage(admin));
        server.dispatchCommand(admin, "/bank");
        assertTrue(slot(admin, 0).contains("Bank: 0 EUR"));
        assertTrue(slot(admin, 14).contains("Max loan: 150000 EUR"));
    }
}
