// Stand-in of the Paper API for the test host: the one attribute the plug-in reads.
package org.bukkit.attribute;

public enum Attribute {
    ENTITY_INTERACTION_RANGE
}
