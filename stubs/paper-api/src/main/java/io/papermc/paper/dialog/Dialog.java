// Stand-in for the Paper API: a dialog window to show a player (an Adventure DialogLike).
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

/** The dialogs create() builds are also DialogRegistryEntry, so a server can read base() and type(). */
public interface Dialog extends DialogLike {
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        final class Entry implements Dialog, DialogRegistryEntry, DialogRegistryEntry.Builder {
            private DialogBase base;
            private DialogType type;

            @Override public DialogBase base() { return base; }
            @Override public DialogType type() { return type; }
            @Override public Builder base(DialogBase base) { this.base = base; return this; }
            @Override public Builder type(DialogType type) { this.type = type; return this; }
        }
        Entry entry = new Entry();
        value.accept(() -> entry);
        if (entry.base == null || entry.type == null) throw new IllegalStateException("A dialog needs a base and a type");
        return entry;
    }
}
