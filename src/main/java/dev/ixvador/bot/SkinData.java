package dev.ixvador.bot;

/** A player-head texture: the Mojang {@code textures} value plus its optional signature. */
public record SkinData(String value, String signature) {
    /**
     * Only the value is checked. Null or whitespace-only values are invalid, and the signature may
     * be absent.
     */
    public boolean valid() {
        return value != null && !value.isBlank();
    }
}
