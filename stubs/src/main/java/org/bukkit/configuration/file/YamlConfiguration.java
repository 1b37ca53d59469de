// Stand-in for the Paper/Bukkit API: a YAML configuration (on SnakeYAML).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());

    public YamlConfiguration() {}

    /** Empty for a missing file; a file that cannot be read or parsed is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Cannot load " + file + ": " + e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream: " + e);
        }
        return config;
    }

    private void load(Reader reader) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (data == null) return;
        if (!(data instanceof Map<?, ?> map)) throw new IllegalArgumentException("Top level is not a Map.");
        map.forEach((k, v) -> set(String.valueOf(k), v));
    }
}
