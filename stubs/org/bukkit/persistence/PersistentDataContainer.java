/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** Values by key, kept with their entity; a value read as another type reads as null. */
public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <C> void set(NamespacedKey key, PersistentDataType<C> type, C value) {
        values.put(key, value);
    }

    public <C> C get(NamespacedKey key, PersistentDataType<C> type) {
        Object value = values.get(key);
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }
}
