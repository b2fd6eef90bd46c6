// Stand-in for the Paper server's com.mojang.authlib.GameProfile: a profile (id, name, properties such as the skin "textures") as packets carry it.
package com.mojang.authlib;

import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.Map;
import java.util.UUID;

public record GameProfile(UUID id, String name, Map<String, ProfileProperty> properties) {
}
