// Stand-in for the Paper server API.
package org.bukkit.persistence;

import java.util.Map;

import org.bukkit.NamespacedKey;

/** Tagged values kept on an item's meta. */
public record PersistentDataContainer(Map<NamespacedKey, Object> values) {
    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        // The type argument is ignored here, whereas Bukkit converts the value through it.
        values.put(key, value);
    }

    public boolean has(NamespacedKey key, PersistentDataType<?> type) {
        return type.type().isInstance(values.get(key));
    }
}
