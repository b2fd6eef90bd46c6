// Stand-in for the Paper API: the COMMANDS registrar: registers Brigadier command trees.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

import java.util.Set;

public interface Commands extends Registrar {
    /** Adds the tree under its root literal (replacing one of that name); returns the labels registered. */
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description);

    static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) { return LiteralArgumentBuilder.literal(literal); }

    /** Stand-in: the registrar the server hands to COMMANDS handlers, feeding its dispatcher. */
    static Commands of(CommandDispatcher<CommandSourceStack> dispatcher) {
        return new Commands() {
            @Override
            public Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description) {
                dispatcher.getRoot().addChild(node);
                return Set.of(node.getName());
            }
        };
    }
}
