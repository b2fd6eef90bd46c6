// Stand-in for the Paper API: the kind of a dialog and its buttons.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

public interface DialogType {
    /** A yes/no dialog. */
    static ConfirmationType confirmation(ActionButton yesButton, ActionButton noButton) {
        record Confirmation(ActionButton yesButton, ActionButton noButton) implements ConfirmationType {}
        return new Confirmation(yesButton, noButton);
    }
}
