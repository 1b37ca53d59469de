/*
 * Exercises the bank account menu from command to balance: each helper opens /bank, clicks a menu
 * button and answers a prompt, and the tests then compare the last chat reply, the wallet (vault),
 * the bank balance and the logged transactions. Deposits use button 12, withdrawals button 13 and
 * cheques button 16. A cheque is cashed by using the item in the main hand. Each test joins its
 * own player with a set wallet amount, and one test first rewrites the daily limit in the config.
 */
package cz.midelin.manager;

import cz.midelin.PluginTestBase;
import cz.midelin.standin.StandinPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class BankAccountTest extends PluginTestBase {

    /**
     * Opens /bank, clicks the given button, answers the prompt behind slot 11 with the raw amount
     * text and returns the reply, so invalid text reaches the plugin's own parsing.
     */
    private String account(StandinPlayer player, int button, String amount) {
        server.dispatchCommand(player, "/bank");
        server.click(player, button);
        prompt(player, 11, amount);
        return lastMessage(player);
    }

    private double bank(StandinPlayer player) {
        return plugin.getBankManager().getBalance(player.getUniqueId());
    }

    /**
     * Turns the fetched transactions into a set of "type amount" strings with amounts rounded to
     * whole numbers, so comparisons ignore order and decimals; two identical entries would
     * collapse into one.
     */
    private Set<String> transactions(StandinPlayer player) {
        return plugin.getDatabase().getPlayerTransactions(player.getUniqueId(), 0, 50).stream()
                .map(t -> t.get("type") + " " + String.format("%.0f", (double) t.get("amount")))
                .collect(Collectors.toSet());
    }

    @Test
    void depositAndWithdrawThroughTheMenu() {
        StandinPlayer steve = join("Steve", 1_000_000);

        // Depositing 250000 of 1000000 leaves 750000 in the wallet and 250000 in the bank, and
        // slot 0 of the reopened menu must list both.
        assertEquals("Deposited 250000 CZK to your bank account.", account(steve, 12, "250000"));
        assertEquals(750_000, vault(steve));
        assertEquals(250_000, bank(steve));
        server.dispatchCommand(steve, "/bank");
        assertTrue(slot(steve, 0).contains("Bank: 250000 CZK\nWallet: 750000 CZK"), slot(steve, 0));

        // Withdrawing 100000 moves it back: wallet 750000 + 100000 = 850000, bank 250000 - 100000
        // = 150000.
        assertEquals("Withdrew 100000 CZK from your bank account.", account(steve, 13, "100000"));
        assertEquals(850_000, vault(steve));
        assertEquals(150_000, bank(steve));
        assertEquals(Set.of("deposit 250000", "withdraw 100000"), transactions(steve));
    }

    @Test
    void accountRules() throws Exception {
        // Changes the daily withdrawal limit in the config text from 0.0 to 150000 before the
        // player joins.
        config("daily_limit: 0.0", "daily_limit: 150000");
        StandinPlayer steve = join("Steve", 300_000);
        // One over the 300000 wallet is refused; then all 300000 is deposited and 100000
        // withdrawn, using 100000 of the 150000 limit.
        assertEquals("You do not have that much money in your wallet.", account(steve, 12, "300001"));
        account(steve, 12, "300000");
        account(steve, 13, "100000");

        // A second 100000 would make 200000 for the day, above 150000, so it is refused and the
        // balances stay at bank 200000, wallet 100000, with 50000 of the limit shown as left.
        assertEquals("You have reached the daily withdrawal limit of 150000 CZK.", account(steve, 13, "100000"));
        assertEquals(200_000, bank(steve));
        assertEquals(100_000, vault(steve));
        server.dispatchCommand(steve, "/bank");
        server.click(steve, 13);
        assertTrue(slot(steve, 13).contains("Withdrawals left today: 50000 / 150000 CZK"), slot(steve, 13));

        // 200001 is one over the bank balance; text that is not a plain number, including a comma
        // decimal, counts as invalid.
        assertEquals("You do not have that much money in the bank.", account(steve, 13, "200001"));
        assertEquals("Invalid amount.", account(steve, 13, "abc"));
        assertEquals("Invalid amount.", account(steve, 12, "1,5"));
        // The blacklist manager flag and the database bank ban both give the blacklisted reply;
        // the first is cleared before the second is set so each is checked on its own.
        plugin.getBlacklistManager().setBlacklisted(steve.getUniqueId(), true, "Admin");
        assertEquals("You are blacklisted by the bank.", account(steve, 13, "1000"));
        plugin.getBlacklistManager().setBlacklisted(steve.getUniqueId(), false, "Admin");
        plugin.getDatabase().setBankBanned(steve.getUniqueId(), true);
        assertEquals("You are blacklisted by the bank.", account(steve, 13, "1000"));
        assertEquals(200_000, bank(steve));
        assertEquals(100_000, vault(steve));
    }

    @Test
    void chequeIsIssuedAndCashed() {
        StandinPlayer steve = join("Steve", 200_000);
        server.dispatchCommand(steve, "/bank");
        // Button 16 writes a cheque: 50000 leaves the wallet and a paper item named with the
        // amount appears in the main hand.
        prompt(steve, 16, "50000");

        assertEquals("Cheque of 50000 CZK written. Right-click it to cash it.", lastMessage(steve));
        assertEquals(150_000, vault(steve));
        ItemStack cheque = steve.getInventory().getItemInMainHand();
        assertEquals(Material.PAPER, cheque.getType());
        assertEquals("Cheque: 50000 CZK", plain(cheque.getItemMeta().displayName()));

        // Using the held cheque pays the 50000 back and empties inventory slot 0, and both the
        // issue and the redemption are logged.
        server.use(steve);
        assertEquals("Cheque cashed: 50000 CZK.", lastMessage(steve));
        assertEquals(200_000, vault(steve));
        assertNull(steve.getInventory().getItem(0));
        assertEquals(Set.of("check_issued 50000", "check_redeemed 50000"), transactions(steve));
    }

    @Test
    void chequeRules() {
        StandinPlayer steve = join("Steve", 200_000);
        server.dispatchCommand(steve, "/bank");
        // Neither an amount one over the 200000 wallet nor a non-numeric amount changes the
        // wallet.
        prompt(steve, 16, "200001");
        assertEquals("You do not have enough money for this cheque.", lastMessage(steve));
        server.dispatchCommand(steve, "/bank");
        prompt(steve, 16, "abc");
        assertEquals("Invalid amount.", lastMessage(steve));
        assertEquals(200_000, vault(steve));

        server.dispatchCommand(steve, "/bank");
        prompt(steve, 16, "50000");
        // A clone taken before cashing is put back in the hand and used again; it must be refused
        // and the wallet must stay at 200000.
        ItemStack copy = steve.getInventory().getItemInMainHand().clone();
        server.use(steve);
        steve.getInventory().setItemInMainHand(copy);
        server.use(steve);
        assertEquals("This cheque has already been cashed.", lastMessage(steve));
        assertEquals(200_000, vault(steve));

        // All 36 slots filled with paper leave no room, so the cheque is refused before any money
        // is taken.
        for (int i = 0; i < 36; i++) steve.getInventory().setItem(i, new ItemStack(Material.PAPER));
        server.dispatchCommand(steve, "/bank");
        prompt(steve, 16, "50000");
        assertEquals("Your inventory is full: make room for the cheque.", lastMessage(steve));
        assertEquals(200_000, vault(steve));
    }
}
