// Stand-in for the Paper API: a text field of a dialog.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface TextDialogInput extends DialogInput {
    Component label();
    String initial();

    /**
     * Paper's builder also sets label visibility and multiline; here width and maxLength cannot be
     * read back.
     */
    final class Builder {
        private final String key;
        private final Component label;
        private int width = 200;
        private String initial = "";
        private int maxLength = 32;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder width(int width) { this.width = width; return this; }
        public Builder initial(String initial) { this.initial = initial; return this; }
        public Builder maxLength(int maxLength) { this.maxLength = maxLength; return this; }

        public TextDialogInput build() {
            record Text(String key, Component label, int width, String initial, int maxLength) implements TextDialogInput {}
            return new Text(key, label, width, initial, maxLength);
        }
    }
}
