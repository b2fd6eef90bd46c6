package dev.ixvador.platform;

import net.kyori.adventure.text.Component;

/**
 * Everything needed to create a bot body, platform-neutral.
 *
 * @param profile        the bot's profile (name, UUID, skin)
 * @param name           the visible name
 * @param nameVisible    whether the name renders above its head
 * @param health         the spawn health
 * @param markKey        an identification mark to tag the body with
 * @param markValue      the mark's value
 */
public record BodySpec(BodyProfile profile, Component name, boolean nameVisible, double health, String markKey,
                       String markValue) {
}
