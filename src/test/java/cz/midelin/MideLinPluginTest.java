/*
 * End-to-end checks of /bank on a fresh server. With the default config the command opens the main
 * menu, showing the bank and wallet, the daily earning cap, and the loan rank. With the bank
 * switched off in config.yml, it answers with the closed message and opens nothing.
 */
package cz.midelin;

import cz.midelin.standin.StandinInventory;
import cz.midelin.standin.StandinPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class MideLinPluginTest extends PluginTestBase {

    @Test
    void bankCommandOpensTheMainMenu() {
        // The default config selects SQLite, so enabling must already have created the database
        // file.
        assertTrue(Files.isRegularFile(dir.resolve("plugins/MideLin/database.db")));
        StandinPlayer steve = join("Steve", 1_000_000);

        server.dispatchCommand(steve, "/bank");

        assertEquals("MideLin Bank", plain(((StandinInventory) steve.getOpenMenu()).getTitle()));
        assertTrue(slot(steve, 0).contains("Bank: 0 CZK"));
        assertTrue(slot(steve, 0).contains("Wallet: 1000000 CZK"));
        assertTrue(slot(steve, 4).contains("Earned today: 0 / 500000 CZK"));
        assertTrue(slot(steve, 14).contains("Rank: Newcomer"));
        assertTrue(slot(steve, 14).contains("Max loan: 100000 CZK"));
        // The whole middle row inside the border, slots 10 to 16, must hold items.
        for (int button = 10; button <= 16; button++) assertFalse(slot(steve, button).isEmpty());
        // No slot may show a Missing message text; the slot's text is used as the failure message
        // so the bad slot is visible.
        for (int i = 0; i < 27; i++) assertFalse(slot(steve, i).contains("Missing message"), slot(steve, i));
    }

    @Test
    void closedBankOpensNoMenu() throws IOException {
        // String.replace changes every occurrence of the text in config.yml, and then the config
        // is reloaded.
        config("enabled: true", "enabled: false");
        StandinPlayer steve = join("Steve", 0);

        server.dispatchCommand(steve, "/bank");

        assertEquals("The bank is currently closed.", lastMessage(steve));
        assertNull(steve.getOpenMenu());
    }
}
