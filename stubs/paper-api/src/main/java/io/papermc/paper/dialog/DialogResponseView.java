// Stand-in for the Paper API: the values a player submitted in a dialog's inputs.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    /** The text entered in the input with this key, or null. */
    String getText(String key);
}
