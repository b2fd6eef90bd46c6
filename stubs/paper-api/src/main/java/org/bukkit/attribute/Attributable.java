// Stand-in for the Paper API: something with attributes.
package org.bukkit.attribute;

public interface Attributable {
    /** The instance, or null when this entity does not have the attribute. */
    AttributeInstance getAttribute(Attribute attribute);
    void registerAttribute(Attribute attribute);
}
