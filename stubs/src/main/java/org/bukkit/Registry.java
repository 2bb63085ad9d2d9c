// Stand-in of the Paper API for the test host: a registry looked up by key (only attributes).
package org.bukkit;

import org.bukkit.attribute.Attribute;

public interface Registry<T> {
    /**
     * Only this key resolves here; Paper's registry holds every attribute.
     */
    Registry<Attribute> ATTRIBUTE = key -> key.equals(NamespacedKey.minecraft("entity_interaction_range"))
        ? Attribute.ENTITY_INTERACTION_RANGE : null;

    /** The entry of that key, or null. */
    T get(NamespacedKey key);
}
