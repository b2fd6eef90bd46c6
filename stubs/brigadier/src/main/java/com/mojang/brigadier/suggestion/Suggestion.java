// Stand-in for Mojang Brigadier: one completion, the text that replaces the word being typed.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }
}
