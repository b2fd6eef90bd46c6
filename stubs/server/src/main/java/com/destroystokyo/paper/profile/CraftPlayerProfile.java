// Stand-in for the Paper server's CraftPlayerProfile: the PlayerProfile that Bukkit.createProfile returns; buildGameProfile() gives what packets carry.
package com.destroystokyo.paper.profile;

import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class CraftPlayerProfile implements PlayerProfile {
    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public CraftPlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }

    public GameProfile buildGameProfile() {
        return new GameProfile(id, name, Map.copyOf(properties));
    }
}
