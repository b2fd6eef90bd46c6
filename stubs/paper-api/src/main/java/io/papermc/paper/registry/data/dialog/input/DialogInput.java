// Stand-in for the Paper API: an input field of a dialog.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface DialogInput {
    /** The key its value is read back under. */
    String key();

    static TextDialogInput.Builder text(String key, Component label) { return new TextDialogInput.Builder(key, label); }
}
