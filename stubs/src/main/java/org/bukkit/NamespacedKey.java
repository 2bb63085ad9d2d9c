// Stand-in of the Paper API for the test host: a namespaced key such as minecraft:entity_interaction_range.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    /**
     * Skips Paper's validation.
     */
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
