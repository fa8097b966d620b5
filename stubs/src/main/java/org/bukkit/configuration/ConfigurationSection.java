// Stand-in for the Paper server API.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Values by dotted path; a nested map is a section. */
public class ConfigurationSection {
    protected Map<String, Object> values = new LinkedHashMap<>();

    /**
     * The deep flag is ignored here, so only top-level keys come back; Bukkit lists nested paths
     * too when it is true.
     */
    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }

    private Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
        return section == null ? null : section.get(path.substring(dot + 1));
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        if (!(get(path) instanceof Map<?, ?> map)) {
            return null;
        }
        ConfigurationSection section = new ConfigurationSection();
        section.values = (Map<String, Object>) map;
        return section;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            values.put(path, value);
            return;
        }
        values.putIfAbsent(path.substring(0, dot), new LinkedHashMap<String, Object>());
        getConfigurationSection(path.substring(0, dot)).set(path.substring(dot + 1), value);
    }
}
