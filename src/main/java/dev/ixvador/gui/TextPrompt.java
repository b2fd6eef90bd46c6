package dev.ixvador.gui;

import net.kyori.adventure.text.Component;

/**
 * A text-input prompt with a single editable line and submit/cancel buttons.
 *
 * @param title     the prompt's heading
 * @param label     the line's field label
 * @param initial   the line's starting text
 * @param maxLength the longest accepted line
 * @param confirm   the submit button's label
 * @param cancel    the cancel button's label
 */
public record TextPrompt(Component title, Component label, String initial, int maxLength,
                         Component confirm, Component cancel) {

    /** The key of the text input. */
    public static final String INPUT = "text";

    /** The submit button's click action id. */
    public static final String SUBMIT_CLICK = "ixvador:menu/submit";

    /** The cancel button's click action id. */
    public static final String CANCEL_CLICK = "ixvador:menu/cancel";

    /** The text input's width. */
    public static final int INPUT_WIDTH = 200;

    /** A button's width. */
    public static final int BUTTON_WIDTH = 100;

    /**
     * Compact constructor: the record stores the cut-down text. A null initial throws here, and a
     * negative maxLength makes substring throw.
     */
    public TextPrompt {
        // Cut the starting text down to the accepted length.
        if (initial.length() > maxLength) {
            // For example, maxLength 5 turns "manhunt" into "manhu". Text at or under the limit is
            // kept as is.
            initial = initial.substring(0, maxLength);
        }
    }
}
