/*
 * Adapts a Paper Brigadier command source for the shared command code. Senders and executors come
 * back as wrapped players or null, locations are turned into Places through Locations, and
 * arguments are declared with Paper's argument types and later read back with the matching
 * resolver class. player(), position() and item() each expect the argument under that name to have
 * been declared with the matching factory method here.
 */
package dev.ixvador.paper;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ixvador.command.CommandPlatform;
import dev.ixvador.platform.GameItem;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.Place;
import dev.ixvador.util.Locations;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.resolvers.FinePositionResolver;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;
import io.papermc.paper.math.FinePosition;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The Paper {@link CommandPlatform}: resolves a {@link CommandSourceStack} into
 * {@linkplain PaperEntities wrapped} senders, locations and items, and vends the Paper
 * {@linkplain ArgumentTypes Brigadier argument types}.
 */
public final class PaperCommands implements CommandPlatform<CommandSourceStack> {

    @Override
    public Audience sender(CommandSourceStack source) {
        // A Bukkit CommandSender is itself an Adventure Audience, so it is returned as it is.
        return source.getSender();
    }

    @Override
    public GamePlayer playerSender(CommandSourceStack source) {
        // Null when the sender is not a player, such as the console.
        return source.getSender() instanceof Player player ? PaperEntities.of(player) : null;
    }

    @Override
    public GamePlayer playerExecutor(CommandSourceStack source) {
        // The executor can differ from the sender, for example under /execute as, and is null here
        // unless it is a player.
        return source.getExecutor() instanceof Player player ? PaperEntities.of(player) : null;
    }

    @Override
    public Place location(CommandSourceStack source) {
        // This is the source location, which /execute can move.
        return Locations.place(source.getLocation());
    }

    @Override
    public Place executorLocation(CommandSourceStack source) {
        // Null when the executor is not an entity; otherwise it is the same source location that
        // location() returns.
        return source.getExecutor() instanceof Entity ? Locations.place(source.getLocation()) : null;
    }

    @Override
    public boolean hasPermission(CommandSourceStack source, String node) {
        return source.getSender().hasPermission(node);
    }

    @Override
    public ArgumentType<?> playerArgument() {
        return ArgumentTypes.player();
    }

    @Override
    public GamePlayer player(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        // Resolving against the source may throw CommandSyntaxException, and the first player in
        // the resolved list is wrapped.
        return PaperEntities.of(context.getArgument(name, PlayerSelectorArgumentResolver.class)
                .resolve(context.getSource()).getFirst());
    }

    @Override
    public ArgumentType<?> positionArgument() {
        return ArgumentTypes.finePosition();
    }

    @Override
    public Place position(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        // The base location supplies only the world, since the resolved position carries
        // coordinates alone.
        Location base = context.getSource().getLocation();
        // Relative coordinates resolve against the source, so ~ ~1 ~ at y 64 gives y 65.
        FinePosition position = context.getArgument(name, FinePositionResolver.class)
                .resolve(context.getSource());
        return Locations.place(position.toLocation(base.getWorld()));
    }

    @Override
    public ArgumentType<?> itemArgument() {
        return ArgumentTypes.itemStack();
    }

    @Override
    public GameItem item(CommandContext<CommandSourceStack> context, String name) {
        // The itemStack argument type resolves straight to an ItemStack, so it is read by that
        // class.
        return PaperItems.of(context.getArgument(name, ItemStack.class));
    }
}
