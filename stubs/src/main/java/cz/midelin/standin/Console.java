// Stand-in for the Paper server: its console, reading commands from standard input.
package cz.midelin.standin;

import java.io.*;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.logging.*;
import org.bukkit.OfflinePlayer;

/**
 * Unlike a Paper console, where players join over the network, lines here also act for a player:
 * join picks the player, after which a '/' line runs as that player's command, click N and use
 * stand for player actions, and other text is chat; stop or end of input shuts down.
 */
public final class Console {
    private Console() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%5$s%6$s%n");
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new StreamHandler(System.out, new SimpleFormatter()) {
            @Override public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        });
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-standin.jar <plugin.jar>");
            System.exit(2);
        }
        StandinServer server = new StandinServer(new File(System.getProperty("user.dir")));
        try {
            server.loadPlugin(new File(args[0]));
        } catch (IllegalArgumentException e) {
            System.out.println("[Server] " + e.getMessage());
            System.exit(1);
        }
        server.enablePlugins();
        server.setEcho(true);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        StandinPlayer player = null;
        for (String line; (line = in.readLine()) != null && !(line = line.strip()).equals("stop"); ) {
            String[] w = line.split("\\s+");
            try {
                if (line.matches("join \\S+")) {
                    player = server.join(w[1]);
                    System.out.println(player.getName() + " joined the game");
                } else if (line.matches("tick \\d+")) {
                    server.tick(Long.parseLong(w[1]));
                } else if (line.matches("eco give \\S+ \\S+")) {
                    OfflinePlayer target = server.getOfflinePlayer(w[2]);
                    double balance = server.getEconomy().give(target, Double.parseDouble(w[3]));
                    System.out.println("Gave " + w[3] + " to " + target.getName() + ", balance "
                            + BigDecimal.valueOf(balance).stripTrailingZeros().toPlainString());
                } else if (line.matches("op \\S+")) {
                    OfflinePlayer target = server.getOfflinePlayer(w[1]);
                    target.setOp(true);
                    System.out.println("Made " + target.getName() + " a server operator");
                } else if (line.isEmpty()) {
                    continue;
                } else if (player == null) {
                    System.out.println("No player: use join <name>");
                } else if (line.startsWith("/")) {
                    server.dispatchCommand(player, line);
                } else if (line.matches("click -?\\d+")) {
                    server.click(player, Integer.parseInt(w[1]));
                } else if (line.equals("use")) {
                    server.use(player);
                } else {
                    server.chat(player, line);
                }
            } catch (IllegalArgumentException e) {
                System.out.println("Cannot do that: " + e.getMessage());
            }
        }
        server.shutdown();
        System.exit(0);
    }
}
