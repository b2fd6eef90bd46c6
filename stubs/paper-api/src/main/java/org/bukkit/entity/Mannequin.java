// Stand-in for the Paper API: a player-shaped entity with a profile (the bots' bodies).
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import net.kyori.adventure.text.Component;

public interface Mannequin extends LivingEntity {
    ResolvableProfile getProfile();
    void setProfile(ResolvableProfile profile);
    void setDescription(Component description);
    void setImmovable(boolean immovable);
}
