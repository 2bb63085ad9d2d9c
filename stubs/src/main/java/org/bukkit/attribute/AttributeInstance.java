// Stand-in of the Paper API for the test host: an attribute's value on an entity.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
