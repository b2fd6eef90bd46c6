// Stand-in for the Paper API: the attribute modifiers an item grants.
package io.papermc.paper.datacomponent.item;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;

public interface ItemAttributeModifiers {
    List<Entry> modifiers();

    static Builder itemAttributes() { return new Builder(); }

    interface Entry {
        Attribute attribute();
        AttributeModifier modifier();

        default EquipmentSlotGroup getGroup() { return modifier().getSlotGroup(); }
    }

    final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        Builder() {}

        public Builder addModifier(Attribute attribute, AttributeModifier modifier) {
            record E(Attribute attribute, AttributeModifier modifier) implements Entry {}
            entries.add(new E(attribute, modifier));
            return this;
        }

        public ItemAttributeModifiers build() {
            List<Entry> list = List.copyOf(entries);
            return () -> list;
        }
    }
}
