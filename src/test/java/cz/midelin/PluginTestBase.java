package cz.midelin;

import cz.midelin.standin.StandinPlayer;
import cz.midelin.standin.StandinServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server with the plug-in from the classpath, as Paper loads it, in a fresh folder per test.
 */
public abstract class PluginTestBase {

    /**
     * JUnit gives each test a fresh empty folder, so no state leaks between tests.
     */
    @TempDir
    protected Path dir;
    protected StandinServer server;
    protected MideLinPlugin plugin;

    @BeforeEach
    void startServer() throws IOException {
        start();
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
    }

    /** Writes config.yml (the default one with each "from", "to" pair replaced), then loads and enables the plug-in. */
    protected void start(String... edits) throws IOException {
        // The temporary folder acts as the server root, with the plugin's data under
        // plugins/MideLin.
        server = new StandinServer(dir.toFile());
        Path data = dir.resolve("plugins/MideLin");
        Files.createDirectories(data);
        // config.yml is written before loading, so saveDefaultConfig finds it and keeps the edited
        // version.
        Files.writeString(data.resolve("config.yml"), edited(defaultConfig(), edits));
        server.loadPluginFromClasspath();
        server.enablePlugins();
        // The static instance is assigned in onEnable.
        plugin = MideLinPlugin.getInstance();
    }

    /** Edits config.yml on disk and reloads it, as an admin does before /bank reload. */
    protected void config(String... edits) throws IOException {
        Path file = dir.resolve("plugins/MideLin/config.yml");
        Files.writeString(file, edited(Files.readString(file), edits));
        // Only ConfigManager is reloaded, and it reads the file just written.
        plugin.getConfigManager().reload();
    }

    private static String defaultConfig() throws IOException {
        try (InputStream in = PluginTestBase.class.getResourceAsStream("/config.yml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String edited(String text, String... edits) {
        for (int i = 0; i < edits.length; i += 2) {
            // A "from" text that is missing fails the test instead of silently running on the
            // unedited default. Edits come in pairs, and each replaces every occurrence.
            if (!text.contains(edits[i])) throw new IllegalArgumentException("config.yml has no " + edits[i]);
            text = text.replace(edits[i], edits[i + 1]);
        }
        return text;
    }

    /** A player who joins with that much money in the Vault economy. */
    protected StandinPlayer join(String name, double money) {
        StandinPlayer player = server.join(name);
        // Only positive amounts are given, so 0 leaves the economy untouched.
        if (money > 0) server.getEconomy().give(player, money);
        return player;
    }

    protected double vault(StandinPlayer player) {
        return server.getEconomy().getBalance(player);
    }

    /** Runs a chat-prompted action: click the slot, then type the answer. */
    protected void prompt(StandinPlayer player, int slot, String answer) {
        server.click(player, slot);
        // The click opens a chat prompt, and the chat message answers it.
        server.chat(player, answer);
    }

    protected String lastMessage(StandinPlayer player) {
        List<String> messages = player.getMessages();
        // Returns an empty string when the player has received no messages.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /** The plain-text name and lore lines of a slot of the menu the player has open ("" for an empty slot). */
    protected String slot(StandinPlayer player, int slot) {
        ItemStack item = player.getOpenMenu().getItem(slot);
        // An empty slot yields "", so contains() checks on it are simply false.
        if (item == null) return "";
        ItemMeta meta = item.getItemMeta();
        List<String> lines = new ArrayList<>();
        if (meta.hasDisplayName()) lines.add(plain(meta.displayName()));
        if (meta.lore() != null) meta.lore().forEach(line -> lines.add(plain(line)));
        return String.join("\n", lines);
    }

    protected static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
