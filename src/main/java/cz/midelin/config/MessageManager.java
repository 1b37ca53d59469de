/*
 * Builds the message table for the configured language in three layers: the jar's language file
 * (or the jar's English file, or an empty config), then every key from the matching file in the
 * data folder, then English jar entries for any key still missing. Lookups turn MiniMessage text
 * into Components, always adding a currency placeholder taken from ConfigManager. The constructor
 * reads the language from ConfigManager, so that manager must already exist.
 */
package cz.midelin.config;

import cz.midelin.MideLinPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.YamlConfiguration;

public class MessageManager {

    private final MideLinPlugin plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();
    private YamlConfiguration messages;

    public MessageManager(MideLinPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        String lang = plugin.getConfigManager().getLanguage();
        if (lang == null || lang.isEmpty()) lang = "en";

        // Start with jar default
        YamlConfiguration base = loadFromJar("messages_" + lang + ".yml");
        // loadFromJar returns null for an absent or empty resource, which lets the chain fall
        // through to English and then to an empty config.
        if (base == null) base = loadFromJar("messages_en.yml");
        if (base == null) base = new YamlConfiguration();

        // Overlay keys from the file on disk
        this.messages = base;
        File diskFile = new File(plugin.getDataFolder(), "messages_" + lang + ".yml");
        try {
            if (!diskFile.exists()) plugin.saveResource("messages_" + lang + ".yml", false); // write the jar copy once; an edited file stays
        } catch (Exception ignored) {}
        // If the file is still absent because the jar had no such resource, this yields an empty
        // config and no keys are overlaid.
        YamlConfiguration disk = YamlConfiguration.loadConfiguration(diskFile);
        if (!disk.getKeys(true).isEmpty()) {
            // Deep keys let a single nested entry on disk replace just that entry.
            for (String key : disk.getKeys(true)) {
                messages.set(key, disk.get(key));
            }
        }

        // Fallback to English for any missing keys
        if (!"en".equals(lang)) {
            YamlConfiguration fallback = loadFromJar("messages_en.yml");
            if (fallback != null) {
                for (String key : fallback.getKeys(true)) {
                    // Only absent keys are filled, so disk and language-specific entries keep
                    // priority over English.
                    if (!messages.contains(key)) {
                        messages.set(key, fallback.get(key));
                    }
                }
            }
        }
    }

    private YamlConfiguration loadFromJar(String resource) {
        try (InputStream in = plugin.getResource(resource)) {
            if (in == null) return null;
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            // An empty resource counts as missing so the caller can fall back.
            return cfg.getKeys(true).isEmpty() ? null : cfg;
        } catch (Exception e) {
            return null;
        }
    }

    public String getRaw(String path) {
        // A missing path renders visible red text naming the path instead of null.
        return messages.getString(path, "<red>Missing message: " + path + "</red>");
    }

    public Component get(String path, TagResolver... placeholders) {
        String raw = getRaw(path);
        return mm.deserialize(raw, withCurrency(placeholders));
    }

    public List<String> getRawList(String path) {
        // An absent path gives an empty list, so getList returns no lines rather than a
        // missing-message marker.
        return messages.getStringList(path);
    }

    public List<Component> getList(String path, TagResolver... placeholders) {
        return getRawList(path).stream()
                .map(line -> mm.deserialize(line, withCurrency(placeholders)))
                .collect(Collectors.toList());
    }

    public Component getPrefixed(String path) {
        String prefix = getRaw("prefix");
        String msg = getRaw(path);
        // Prefix and message are parsed as one string joined by a space, so tags left open in the
        // prefix carry into the message.
        return mm.deserialize(prefix + " " + msg, withCurrency());
    }

    public Component getPrefixed(String path, TagResolver... placeholders) {
        String prefix = getRaw("prefix");
        String msg = getRaw(path);
        return mm.deserialize(prefix + " " + msg, withCurrency(placeholders));
    }

    private TagResolver[] withCurrency(TagResolver... placeholders) {
        // One slot longer than the input: two placeholders give an array of three with currency at
        // index 0.
        TagResolver[] all = new TagResolver[placeholders.length + 1];
        all[0] = currencyResolver();
        System.arraycopy(placeholders, 0, all, 1, placeholders.length);
        return all;
    }

    private TagResolver currencyResolver() {
        // Unparsed, so any tag-like text in the currency setting is shown literally.
        return Placeholder.unparsed("currency", plugin.getConfigManager().getCurrency());
    }

    public static TagResolver tag(String key, String value) {
        return Placeholder.unparsed(key, value);
    }

    public static TagResolver tag(String key, double value) {
        // %.0f rounds to a whole number with no decimals: 1234.6 becomes "1235".
        return Placeholder.unparsed(key, String.format("%.0f", value));
    }

    public static TagResolver tagInt(String key, int value) {
        return Placeholder.unparsed(key, String.valueOf(value));
    }
}
