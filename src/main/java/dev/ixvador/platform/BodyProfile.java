package dev.ixvador.platform;

import java.util.UUID;

/**
 * A bot body's profile — its name, id and skin.
 *
 * @param name           the profile name
 * @param id             the profile UUID
 * @param skinValue      the skin texture property value
 * @param skinSignature  the skin texture signature
 */
public record BodyProfile(String name, UUID id, String skinValue, String skinSignature) {
}
