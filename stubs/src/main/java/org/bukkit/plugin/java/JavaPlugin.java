// Stand-in for the Paper/Bukkit API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private Function<String, URL> resources;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    /** Called by the server right after constructing the main class. */
    public final void init(Server server, String name, File dataFolder, Function<String, URL> resources,
                           Map<String, PluginCommand> commands) {
        if (this.server != null) throw new IllegalStateException("Plugin already initialized");
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.resources = resources;
        this.commands = commands;
        this.logger = new Logger(name, null) {
            @Override public void log(LogRecord record) {
                record.setMessage("[" + name + "] " + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(Logger.getLogger(""));
    }

    public void onEnable() {}
    public void onDisable() {}

    @Override public String getName() { return name; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public Server getServer() { return server; }

    /**
     * Bukkit looks the command up through the server and also tries the "pluginname:alias" form.
     * This stub only reads the map given to init.
     */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Bukkit also sets the plug-in's embedded config.yml as defaults of the loaded file. This stub
     * loads only the file in the data folder.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public void saveResource(String path, boolean replace) {
        InputStream in = path == null ? null : getResource(path.replace('\\', '/'));
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        File out = new File(dataFolder, path);
        try (in) {
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out + " because it already exists.");
            } else {
                out.getParentFile().mkdirs();
                Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out, e);
        }
    }

    /** A resource of this plug-in's own jar (or classes folder), null when missing. */
    public InputStream getResource(String filename) {
        URL url = resources.apply(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
