// Stand-in for the Paper API: something with a key into the game's translations.
package org.bukkit;

public interface Translatable {
    String getTranslationKey();
}
