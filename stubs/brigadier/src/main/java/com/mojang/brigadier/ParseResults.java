// Stand-in for Mojang Brigadier: a typed line parsed against the tree, as far as it matched.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ParseResults<S> {
    final String input;
    final S source;
    /** The matched path from the root, and where each node's text starts. */
    final List<CommandNode<S>> nodes = new ArrayList<>();
    final List<Integer> starts = new ArrayList<>();
    final Map<String, Object> arguments = new LinkedHashMap<>();
    /** End of the last matched node's text. */
    int end;
    /** Why no child of the last node matched the rest, if an argument type said so. */
    CommandSyntaxException error;

    ParseResults(String input, S source) {
        this.input = input;
        this.source = source;
    }
}
