// Stand-in for the Paper API: a dialog with a yes and a no button.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

public interface ConfirmationType extends DialogType {
    ActionButton yesButton();
    ActionButton noButton();
}
