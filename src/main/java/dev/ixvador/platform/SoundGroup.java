package dev.ixvador.platform;

/** A kind of block's break, hit and place sounds and their volume and pitch. */
public record SoundGroup(GameSound breakSound, GameSound hitSound, GameSound placeSound,
        float volume, float pitch) {
}
