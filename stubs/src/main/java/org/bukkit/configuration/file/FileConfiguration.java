// Stand-in for the Paper/Bukkit API: a configuration kept in a file.
package org.bukkit.configuration.file;

import java.util.*;
import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration implements ConfigurationSection {
    private final Section root = new Section();

    @Override public Set<String> getKeys(boolean deep) { return root.getKeys(deep); }
    @Override public boolean contains(String path) { return root.contains(path); }
    @Override public Object get(String path) { return root.get(path); }
    @Override public Object get(String path, Object def) { return root.get(path, def); }
    @Override public void set(String path, Object value) { root.set(path, value); }
    @Override public String getString(String path) { return root.getString(path); }
    @Override public String getString(String path, String def) { return root.getString(path, def); }
    @Override public int getInt(String path, int def) { return root.getInt(path, def); }
    @Override public double getDouble(String path, double def) { return root.getDouble(path, def); }
    @Override public boolean getBoolean(String path, boolean def) { return root.getBoolean(path, def); }
    @Override public List<String> getStringList(String path) { return root.getStringList(path); }
    @Override public ConfigurationSection getConfigurationSection(String path) { return root.getConfigurationSection(path); }

    private static final class Section implements ConfigurationSection {
        private final Map<String, Object> map = new LinkedHashMap<>();

        @Override public Set<String> getKeys(boolean deep) {
            Set<String> keys = new LinkedHashSet<>();
            collect(keys, "", deep);
            return keys;
        }

        private void collect(Set<String> keys, String prefix, boolean deep) {
            map.forEach((key, value) -> {
                keys.add(prefix + key);
                if (deep && value instanceof Section s) s.collect(keys, prefix + key + ".", true);
            });
        }

        @Override public boolean contains(String path) { return get(path) != null; }
        /**
         * Bukkit's get(path) falls back to the value in the root's defaults. This stub keeps no
         * defaults and gives null for a missing path, and contains and the typed getters behave
         * the same way.
         */
        @Override public Object get(String path) { return get(path, null); }

        @Override public Object get(String path, Object def) {
            if (path.isEmpty()) return this;
            String[] parts = path.split("\\.", -1);
            Section s = this;
            for (int i = 0; i < parts.length - 1; i++) {
                if (!(s.map.get(parts[i]) instanceof Section next)) return def;
                s = next;
            }
            Object value = s.map.get(parts[parts.length - 1]);
            return value != null ? value : def;
        }

        /** Creates the sections on the way; null removes; a Map or a section is stored as a copied section. */
        @Override public void set(String path, Object value) {
            String[] parts = path.split("\\.", -1);
            Section s = this;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = s.map.get(parts[i]);
                if (!(next instanceof Section)) {
                    if (value == null) return;
                    s.map.put(parts[i], next = new Section());
                }
                s = (Section) next;
            }
            String key = parts[parts.length - 1];
            if (value == null) {
                s.map.remove(key);
            } else if (value instanceof ConfigurationSection other) {
                Section copy = new Section();
                for (String k : other.getKeys(false)) copy.set(k, other.get(k));
                s.map.put(key, copy);
            } else if (value instanceof Map<?, ?> m) {
                Section copy = new Section();
                m.forEach((k, v) -> copy.set(String.valueOf(k), v));
                s.map.put(key, copy);
            } else {
                s.map.put(key, value);
            }
        }

        private static boolean isScalar(Object o) {
            return o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character;
        }

        @Override public String getString(String path) { return getString(path, null); }
        /**
         * Unlike Bukkit, which returns toString() of any non-null value, a list or a section here
         * gives def. Only strings, numbers, booleans and characters are converted.
         */
        @Override public String getString(String path, String def) { return isScalar(get(path)) ? get(path).toString() : def; }
        @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
        @Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
        @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

        @Override public List<String> getStringList(String path) {
            List<String> out = new ArrayList<>();
            if (get(path) instanceof List<?> list) for (Object o : list) if (isScalar(o)) out.add(o.toString());
            return out;
        }

        @Override public ConfigurationSection getConfigurationSection(String path) {
            return get(path) instanceof ConfigurationSection s ? s : null;
        }
    }
}
