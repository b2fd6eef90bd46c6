// Stand-in for the Paper API: a mutable player profile (id, name, properties such as the skin "textures").
package com.destroystokyo.paper.profile;

public interface PlayerProfile extends org.bukkit.profile.PlayerProfile {
    /** Replaces the property of the same name. */
    void setProperty(ProfileProperty property);
}
