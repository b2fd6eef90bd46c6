// Stand-in for Mojang Brigadier: parses and runs typed lines against a tree of command nodes.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Walks the line word by word (single spaces apart): a visible literal child equal to the next
     * word is taken first, otherwise the visible argument children are tried in order.
     */
    public ParseResults<S> parse(String input, S source) {
        ParseResults<S> r = new ParseResults<>(input, source);
        StringReader reader = new StringReader(input);
        CommandNode<S> node = root;
        int start = 0;
        while (true) {
            r.nodes.add(node);
            r.starts.add(start);
            r.end = reader.getCursor();
            start = node == root ? 0 : r.end + 1;
            if (start >= input.length() || input.charAt(start) == ' ') {
                return r;
            }
            int space = input.indexOf(' ', start);
            String word = input.substring(start, space < 0 ? input.length() : space);
            CommandNode<S> next = node.getChild(word);
            CommandSyntaxException error = null;
            if (next instanceof LiteralCommandNode<S> && next.canUse(source)) {
                reader.setCursor(start + word.length());
            } else {
                next = null;
                // The first visible argument child that parses is taken and the rest are never
                // tried, whereas Brigadier parses every relevant child and keeps the best result.
                for (CommandNode<S> child : node.getChildren()) {
                    if (!(child instanceof ArgumentCommandNode<S, ?> arg) || !child.canUse(source)) {
                        continue;
                    }
                    reader.setCursor(start);
                    try {
                        Object value = arg.getType().parse(reader);
                        if (reader.canRead() && reader.peek() != ' ') {
                            throw new CommandSyntaxException("Expected a space after the argument", input, reader.getCursor());
                        }
                        r.arguments.put(arg.getName(), value);
                        next = arg;
                        break;
                    } catch (CommandSyntaxException e) {
                        if (error == null) {
                            error = e;
                        }
                    }
                }
            }
            if (next == null) {
                r.error = error;
                return r;
            }
            node = next;
        }
    }

    /** Runs the command of the last matched node; the whole line must have matched. */
    public int execute(String input, S source) throws CommandSyntaxException {
        ParseResults<S> r = parse(input, source);
        if (r.end < input.length()) {
            throw r.error != null ? r.error
                    : new CommandSyntaxException("Unknown or incomplete command", input, r.nodes.size() == 1 ? 0 : r.end + 1);
        }
        Command<S> command = r.nodes.getLast().getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return command.run(new CommandContext<>(source, r.arguments));
    }
}
