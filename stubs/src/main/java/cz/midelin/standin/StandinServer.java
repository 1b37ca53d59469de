// Stand-in for the Paper server: loads a plug-in, keeps players, dispatches commands and events, ticks.
package cz.midelin.standin;

import java.io.File;
import java.io.InputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.*;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class StandinServer implements Server {
    private static final Logger LOG = Logger.getLogger("Server");
    private final File workDir;
    private final StandinPluginManager pluginManager = new StandinPluginManager();
    private final Services services = new Services();
    private final StandinScheduler scheduler = new StandinScheduler();
    private final StandinEconomy economy = new StandinEconomy();
    private final Clock world = new Clock();
    private final Map<UUID, StandinPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new LinkedHashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, Cmd> commands = new HashMap<>();
    private final List<Loaded> plugins = new ArrayList<>();
    private final Set<Plugin> enabled = new HashSet<>();
    private volatile boolean echo;

    private record Cmd(PluginCommand command, String usage, String plugin) {}
    private record Loaded(JavaPlugin plugin, String version, URLClassLoader loader) {}

    /** Becomes Bukkit's server; the economy is registered before any plug-in loads. */
    public StandinServer(File workDir) {
        this.workDir = workDir.getAbsoluteFile();
        Bukkit.setServer(this);
        // Paper ships no economy, but here an Economy provider with no owning plug-in is
        // registered up front, so a lookup of the Vault economy always finds one.
        services.register(Economy.class, economy, null, ServicePriority.Normal);
    }

    public StandinEconomy getEconomy() { return economy; }
    public World getWorld() { return world; }
    public boolean isEcho() { return echo; }
    /** When on, players print what they receive and the menus they open. */
    public void setEcho(boolean echo) { this.echo = echo; }

    /** As Paper: its plugin.yml, its own class loader (resources from the jar itself), data folder plugins/<name>/. */
    public Plugin loadPlugin(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandinServer.class.getClassLoader());
            return load(loader.findResource("plugin.yml"), loader, loader::findResource, loader);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The plug-in whose plugin.yml is on the classpath (for a plug-in's own tests). */
    public Plugin loadPluginFromClasspath() {
        ClassLoader cl = StandinServer.class.getClassLoader();
        return load(cl.getResource("plugin.yml"), cl, cl::getResource, null);
    }

    private Plugin load(URL yml, ClassLoader cl, Function<String, URL> resources, URLClassLoader owned) {
        if (yml == null) throw new IllegalArgumentException("No plugin.yml found");
        try {
            URLConnection connection = yml.openConnection();
            connection.setUseCaches(false);
            Map<?, ?> desc;
            try (InputStream in = connection.getInputStream()) {
                desc = map(new Yaml(new SafeConstructor(new LoaderOptions())).load(in));
            }
            String name = Objects.requireNonNull(desc.get("name"), "plugin.yml: name").toString();
            Map<String, PluginCommand> own = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map(desc.get("commands")).entrySet()) {
                String label = e.getKey().toString().toLowerCase(Locale.ROOT);
                Object usage = map(e.getValue()).get("usage");
                own.put(label, new PluginCommand(label));
                // A label that is already taken keeps its first owner, and the later plug-in's
                // command cannot be reached. There is no plugin:label fallback as in Paper.
                commands.putIfAbsent(label, new Cmd(own.get(label), usage == null ? "/<command>" : usage.toString(), name));
            }
            for (Map.Entry<?, ?> e : map(desc.get("permissions")).entrySet()) {
                String def = Objects.toString(map(e.getValue()).get("default"), "op");
                permissionDefaults.put(e.getKey().toString().toLowerCase(Locale.ROOT), def.toLowerCase(Locale.ROOT));
            }
            String main = Objects.requireNonNull(desc.get("main"), "plugin.yml: main").toString();
            JavaPlugin plugin = (JavaPlugin) Class.forName(main, true, cl).getDeclaredConstructor().newInstance();
            plugin.init(this, name, new File(workDir, "plugins" + File.separator + name), resources, own);
            plugins.add(new Loaded(plugin, String.valueOf(desc.get("version")), owned));
            return plugin;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot load plugin from " + yml + ": " + e, e);
        }
    }

    private static Map<?, ?> map(Object o) { return o instanceof Map<?, ?> m ? m : Map.of(); }

    /**
     * Plug-ins are enabled in load order. Unlike Paper, depend and softdepend in plugin.yml are
     * not read.
     */
    public void enablePlugins() {
        for (Loaded l : plugins) {
            if (enabled.contains(l.plugin)) continue;
            try {
                l.plugin.onEnable();
                enabled.add(l.plugin);
                System.out.println("[Server] Enabled " + l.plugin.getName() + " v" + l.version);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error occurred while enabling " + l.plugin.getName(), t);
            }
        }
    }

    /** Disables the plug-ins (last first), cancels all tasks, closes the plug-in class loaders. */
    public void shutdown() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            Loaded l = plugins.get(i);
            try {
                if (enabled.remove(l.plugin)) l.plugin.onDisable();
                if (l.loader != null) l.loader.close();
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error occurred while disabling " + l.plugin.getName(), t);
            }
        }
        scheduler.cancelAll();
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The player joins with its offline-mode UUID; joining again gives the same player. */
    public StandinPlayer join(String name) {
        return online.computeIfAbsent(offlineUuid(name), id -> {
            knownNames.put(id, name);
            return new StandinPlayer(this, id, name);
        });
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayer(UUID id) { return online.get(id); }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        return online.containsKey(id) ? online.get(id) : new Offline(id, null);
    }

    /**
     * A name never seen gets the offline-mode UUID. Paper in online mode would look the profile up
     * instead.
     */
    @Override public OfflinePlayer getOfflinePlayer(String name) {
        for (Map.Entry<UUID, String> e : knownNames.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) return getOfflinePlayer(e.getKey());
        }
        return new Offline(offlineUuid(name), name);
    }

    boolean isOp(UUID id) { return ops.contains(id); }

    void setOp(UUID id, boolean op) {
        if (op) ops.add(id);
        else ops.remove(id);
    }

    /** From the permission's default in plugin.yml; unknown permissions are for operators. */
    boolean hasPermission(StandinPlayer player, String permission) {
        return switch (permissionDefaults.getOrDefault(permission.toLowerCase(Locale.ROOT), "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !player.isOp();
            default -> player.isOp();
        };
    }

    /** A player who is not online; name and state are looked up on the server. */
    private final class Offline implements OfflinePlayer {
        private final UUID id;
        private final String name;

        Offline(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name != null ? name : knownNames.get(id); }
        @Override public boolean isOnline() { return online.containsKey(id); }
        @Override public boolean isOp() { return StandinServer.this.isOp(id); }
        @Override public void setOp(boolean value) { StandinServer.this.setOp(id, value); }
        @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && id.equals(p.getUniqueId()); }
        @Override public int hashCode() { return id.hashCode(); }
    }

    /** "/bank a b": the executor of `bank` gets label "bank" and ["a", "b"]. False for an unknown command. */
    public boolean dispatchCommand(StandinPlayer player, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        String label = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ROOT);
        // Only plugin.yml commands are known, with no aliases. A command's own permission key is
        // not checked before the executor runs, unlike Paper.
        Cmd cmd = commands.get(label);
        if (cmd == null) {
            player.sendMessage("Unknown command.");
            return false;
        }
        try {
            var executor = cmd.command.getExecutor();
            if (executor == null || !executor.onCommand(player, cmd.command, label, Arrays.copyOfRange(parts, 1, parts.length))) {
                if (!cmd.usage.isEmpty()) player.sendMessage(cmd.usage.replace("<command>", label));
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + cmd.plugin, t);
            player.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Clicks a raw slot of the menu the player has open. */
    public void click(StandinPlayer player, int rawSlot) {
        Inventory top = player.getOpenMenu();
        if (top == null) player.sendMessage("You have no menu open.");
        else if (rawSlot < 0 || rawSlot >= top.getSize() + 36) player.sendMessage("There is no slot " + rawSlot + " in this menu.");
        else pluginManager.callEvent(new InventoryClickEvent(() -> top, rawSlot));
    }

    /** The chat event; unless cancelled every online player sees the line; then one tick. */
    public void chat(StandinPlayer player, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            for (StandinPlayer p : List.copyOf(online.values())) p.sendMessage("<" + player.getName() + "> " + event.getMessage());
        }
        tick(1);
    }

    /** Right-click in the air with the main-hand item. */
    public void use(StandinPlayer player) {
        pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItem(0)));
    }

    public void tick(long n) { scheduler.tick(n, world); }

    @Override public StandinPluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public StandinScheduler getScheduler() { return scheduler; }
    @Override public List<World> getWorlds() { return List.of(world); }

    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be a multiple of 9 from 9 to 54: " + size);
        return new StandinInventory(owner, size, title);
    }

    /** The world "world": only its clock. */
    private static final class Clock implements World {
        private volatile long fullTime;

        @Override public long getFullTime() { return fullTime; }
        @Override public void setFullTime(long time) { fullTime = time; }
    }

    /** The highest priority wins; the first registered among equals. */
    private static final class Services implements ServicesManager {
        private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new HashMap<>();
        private final Map<Class<?>, ServicePriority> priorities = new HashMap<>();

        @Override public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
            if (priorities.containsKey(service) && priorities.get(service).compareTo(priority) >= 0) return;
            providers.put(service, new RegisteredServiceProvider<>(provider));
            priorities.put(service, priority);
        }

        @Override @SuppressWarnings("unchecked")
        public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
            return (RegisteredServiceProvider<T>) providers.get(service);
        }
    }
}
