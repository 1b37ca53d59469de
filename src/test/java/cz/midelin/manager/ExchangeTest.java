/*
 * Drives the stock exchange both through the bank menu and through ExchangeManager directly. The
 * menu helpers open /bank, click 15 and then 16 to reach the exchange screen, select the IRON tile
 * and answer a buy or sell prompt. The tests check wallet changes, share counts, the stock and
 * portfolio tiles, the running average buy price, and a sale cut short by the daily earnings cap.
 */
package cz.midelin.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.midelin.PluginTestBase;
import cz.midelin.standin.StandinPlayer;

import java.io.IOException;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ExchangeTest extends PluginTestBase {

    /**
     * Slots on the exchange screen: the IRON tile, the buy and sell buttons and the portfolio
     * summary.
     */
    private static final int IRON = 13, BUY = 36, SELL = 44, PORTFOLIO = 45;

    private void exchange(StandinPlayer p) {
        server.dispatchCommand(p, "/bank");
        server.click(p, 15);
        server.click(p, 16);
    }

    private String trade(StandinPlayer p, int button, String shares) {
        exchange(p);
        server.click(p, IRON);
        prompt(p, button, shares);
        return lastMessage(p);
    }

    private int shares(StandinPlayer p) {
        return plugin.getExchangeManager().getShares(p.getUniqueId(), "IRON");
    }

    @Test
    void buyAndSellIronShares() {
        StandinPlayer steve = join("Steve", 10_000);
        exchange(steve);
        server.click(steve, BUY);
        // Buying with no stock selected is refused; with IRON selected, 3 shares at 1000 cost 3000
        // and leave 7000.
        assertEquals("Select a stock first.", lastMessage(steve));
        assertEquals("You bought 3 shares of IRON.", trade(steve, BUY, "3"));
        assertEquals(7_000, vault(steve));
        exchange(steve);
        assertTrue(slot(steve, IRON).endsWith("Price: 1000 CZK ▬ 0.0%\nYour shares: 3"));
        assertEquals("Your portfolio\nValue: 3000 CZK\nProfit: +0 CZK", slot(steve, PORTFOLIO));
        // Selling 5 of 3 shares fails; selling 2 returns 2000, giving a wallet of 9000 with 1
        // share left.
        assertEquals("You do not have that many shares.", trade(steve, SELL, "5"));
        assertEquals("You sold 2 shares of IRON.", trade(steve, SELL, "2"));
        assertEquals(9_000, vault(steve));
        assertEquals(1, shares(steve));
    }

    @Test
    void averageBuyPriceAndProfit() {
        StandinPlayer steve = join("Steve", 10_000);
        ExchangeManager exchange = plugin.getExchangeManager();
        exchange.buyStock(steve, "IRON", 2);
        plugin.getDatabase().updateStockPrice("IRON", 1_600);
        exchange.buyStock(steve, "IRON", 1);
        // Average buy price: 2 shares at 1000 plus 1 at 1600 make 3600 / 3 = 1200, and a sale
        // leaves it unchanged.
        assertEquals(1_200, exchange.getAvgPrice(steve.getUniqueId(), "IRON"), 1e-9);
        exchange.sellStock(steve, "IRON", 1);
        assertEquals(1_200, exchange.getAvgPrice(steve.getUniqueId(), "IRON"), 1e-9);
        plugin.getDatabase().updateStockPrice("IRON", 1_000);
        exchange(steve);
        // 2 shares at 1000 are worth 2000 against a cost of 2 x 1200 = 2400, so the profit shows
        // -400.
        assertEquals("Your portfolio\nValue: 2000 CZK\nProfit: -400 CZK", slot(steve, PORTFOLIO));
        exchange.sellStock(steve, "IRON", 2);
        // Selling the last shares resets the average to 0; the 3600 spent was matched by 1600 +
        // 2000 received, so the wallet is 10000 again.
        assertEquals(0, exchange.getAvgPrice(steve.getUniqueId(), "IRON"));
        assertEquals(10_000, vault(steve));
        // The IRON entry stays in the portfolio map at zero shares, next to the new FARM one.
        exchange.buyStock(steve, "FARM", 2);
        assertEquals(Set.of("IRON", "FARM"), plugin.getDatabase().getAllPortfolios().get(steve.getUniqueId()).keySet());
    }

    @Test
    void salesStayWithinTheDailyEarningsCap() throws IOException {
        // Lowers the daily earnings max from 500000 to 3500.
        config("max: 500000.0", "max: 3500.0");
        StandinPlayer alex = join("Alex", 3_000), steve = join("Steve", 4_000);
        plugin.getDatabase().updateStockPrice("IRON", 900.3);
        trade(alex, BUY, "3");
        assertEquals("You sold 3 shares of IRON.", trade(alex, SELL, "3"));
        assertEquals(0, shares(alex));
        plugin.getDatabase().updateStockPrice("IRON", 1_000);
        trade(steve, BUY, "4");
        // 4 shares at 1000 would earn 4000, over the 3500 cap, so only 3 whole shares sell for
        // 3000 and one stays; Alex's 2700.9 is not counted against Steve. The 500 of room left is
        // below one share's price, so the next sale is refused outright.
        assertEquals("Daily earnings limit reached: only part of your IRON shares was sold.", trade(steve, SELL, "4"));
        assertEquals(3_000, vault(steve));
        assertEquals(1, shares(steve));
        assertEquals("You have reached your daily earnings limit.", trade(steve, SELL, "1"));
        assertEquals(1, shares(steve));
    }
}
