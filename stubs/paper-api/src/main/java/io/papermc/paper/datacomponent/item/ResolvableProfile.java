// Stand-in for the Paper API: a player profile (name, id, skin properties) as item and mannequin data.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Only properties() is readable here; Paper also exposes the name and UUID.
 */
public interface ResolvableProfile {
    List<ProfileProperty> properties();

    static Builder resolvableProfile() { return new Builder(); }

    final class Builder {
        private String name;
        private UUID uuid;
        private final List<ProfileProperty> properties = new ArrayList<>();

        Builder() {}

        public Builder name(String name) { this.name = name; return this; }
        public Builder uuid(UUID uuid) { this.uuid = uuid; return this; }
        public Builder addProperty(ProfileProperty property) { properties.add(property); return this; }

        public ResolvableProfile build() {
            record Profile(String name, UUID uuid, List<ProfileProperty> properties) implements ResolvableProfile {}
            return new Profile(name, uuid, List.copyOf(properties));
        }
    }
}
