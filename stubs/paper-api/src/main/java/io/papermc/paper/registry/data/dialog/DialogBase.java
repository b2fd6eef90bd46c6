// Stand-in for the Paper API: what every dialog has: a title, inputs and behaviour.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

/**
 * Only title and inputs are readable here; Paper also exposes the other settings.
 */
public interface DialogBase {
    Component title();
    List<DialogInput> inputs();

    static Builder builder(Component title) { return new Builder(title); }

    enum DialogAfterAction { CLOSE, NONE, WAIT_FOR_RESPONSE }

    /**
     * No body or external title can be set, unlike Paper's builder.
     */
    final class Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private boolean pause = true;
        private DialogAfterAction afterAction = DialogAfterAction.CLOSE;
        private List<DialogInput> inputs = List.of();

        Builder(Component title) { this.title = title; }

        public Builder canCloseWithEscape(boolean canCloseWithEscape) { this.canCloseWithEscape = canCloseWithEscape; return this; }
        public Builder pause(boolean pause) { this.pause = pause; return this; }
        public Builder afterAction(DialogAfterAction afterAction) { this.afterAction = afterAction; return this; }
        public Builder inputs(List<? extends DialogInput> inputs) { this.inputs = List.copyOf(inputs); return this; }

        public DialogBase build() {
            record Base(Component title, boolean canCloseWithEscape, boolean pause, DialogAfterAction afterAction,
                        List<DialogInput> inputs) implements DialogBase {}
            return new Base(title, canCloseWithEscape, pause, afterAction, inputs);
        }
    }
}
