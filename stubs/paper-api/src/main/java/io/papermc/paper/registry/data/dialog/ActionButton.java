// Stand-in for the Paper API: a dialog button and what clicking it does.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

public interface ActionButton {
    Component label();
    DialogAction action();

    static ActionButton create(Component label, Component tooltip, int width, DialogAction action) {
        record Button(Component label, Component tooltip, int width, DialogAction action) implements ActionButton {}
        return new Button(label, tooltip, width, action);
    }
}
