// Stand-in for the Paper API: the game's argument types for Brigadier commands.
package io.papermc.paper.command.brigadier.argument;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.argument.resolvers.FinePositionResolver;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;
import io.papermc.paper.math.Position;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ArgumentTypes {
    private ArgumentTypes() {}

    /** One player: an online name or UUID, @s (the executor) or @p (the nearest to the source). */
    public static ArgumentType<PlayerSelectorArgumentResolver> player() {
        // Only @s and @p are accepted here, with no [options]. The game's player argument also
        // accepts @r and single-player @a or @e selectors.
        return reader -> {
            int start = reader.getCursor();
            boolean selector = reader.canRead() && reader.peek() == '@';
            if (selector) reader.skip();
            String token = reader.readUnquotedString();
            if (selector && !token.equals("s") && !token.equals("p")) {
                throw new CommandSyntaxException("Unknown selector type '@" + token + "'", reader.getString(), start);
            }
            if (token.isEmpty()) throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
            return source -> {
                Player p = selector ? (token.equals("s") ? self(source) : nearest(source)) : named(token);
                if (p == null) throw new CommandSyntaxException("No player was found");
                return List.of(p);
            };
        };
    }

    private static Player self(CommandSourceStack source) {
        return source.getExecutor() instanceof Player p ? p : null;
    }

    private static Player nearest(CommandSourceStack source) {
        Location at = source.getLocation();
        return Bukkit.getOnlinePlayers().stream().filter(p -> Objects.equals(p.getWorld(), at.getWorld()))
                .min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(at))).orElse(null);
    }

    private static Player named(String token) {
        if (token.length() == 36) {
            try {
                return Bukkit.getPlayer(UUID.fromString(token));
            } catch (IllegalArgumentException notUuid) {
                // a name after all
            }
        }
        return Bukkit.getPlayerExact(token);
    }

    public static ArgumentType<FinePositionResolver> finePosition() { return finePosition(false); }

    /** Three coordinates, each absolute or relative (~, ~d) to the source location. */
    public static ArgumentType<FinePositionResolver> finePosition(boolean centerIntegers) {
        // Local ^ coordinates are not parsed here, unlike the game's position argument.
        return reader -> {
            double[] value = new double[3];
            boolean[] relative = new boolean[3];
            for (int i = 0; i < 3; i++) {
                if (i > 0) {
                    if (!reader.canRead() || reader.peek() != ' ') throw incomplete(reader);
                    reader.skip();
                }
                if (!reader.canRead()) throw incomplete(reader);
                relative[i] = reader.peek() == '~';
                if (relative[i]) reader.skip();
                if (relative[i] && (!reader.canRead() || reader.peek() == ' ')) continue;
                int at = reader.getCursor();
                value[i] = reader.readDouble();
                boolean integer = reader.getString().substring(at, reader.getCursor()).indexOf('.') < 0;
                if (centerIntegers && !relative[i] && integer && i != 1) value[i] += 0.5;
            }
            return source -> {
                Location l = source.getLocation();
                return Position.fine(relative[0] ? l.getX() + value[0] : value[0],
                        relative[1] ? l.getY() + value[1] : value[1], relative[2] ? l.getZ() + value[2] : value[2]);
            };
        };
    }

    private static CommandSyntaxException incomplete(StringReader reader) {
        return new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), reader.getCursor());
    }

    /** An item id, [minecraft:]name, as a stack of one; an unknown id is a syntax error. */
    public static ArgumentType<ItemStack> itemStack() {
        // Reading stops at the first space, so an id followed by [components] is reported as
        // unknown, and only the minecraft namespace resolves. The game's item argument parses
        // both.
        return reader -> {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String id = reader.getString().substring(start, reader.getCursor());
            String name = id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
            Material m = null;
            if (name.matches("[a-z0-9_]+")) {
                try {
                    m = Material.valueOf(name.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException unknown) {
                    // reported below
                }
            }
            if (m == null || !m.isItem()) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Unknown item '" + id + "'", reader.getString(), start);
            }
            return new ItemStack(m);
        };
    }
}
