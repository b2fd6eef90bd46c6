// Stand-in for the Paper server's start: runs a plugin jar on the stand-in server, 20 ticks a second, with
// console lines (and host verbs acting for players where a game client would) from standard input.
package dev.ixvador.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

public final class Main {
    private static final String USAGE = "verbs: join <name> [op] | quit <name> | move <name> <x> <y> <z>"
            + " | look <name> <yaw> <pitch> | as <name> <command> | chat <name> <text> | attack <name> <entity name|uuid>"
            + " | click <name> <slot> [left|right|shift|shift-right] | dialog <name> <text>|cancel | place <name> <x> <y> <z> <block>"
            + " | break <name> <x> <y> <z> | use <name> <x> <y> <z> | die <name> | summon <entity> <x> <y> <z> | who"
            + " | entities | tablist <name> | particles <name> | ping | wait <ticks> | stop; other lines run as console commands";

    private Main() {}

    /** Arguments: the plugin jar, then the server directory (the current one by default). End of input stops too. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar standin-server.jar <plugin jar> [server directory]");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        StandinServer server = new StandinServer(new File(args.length > 1 ? args[1] : "."));
        server.out(System.out);
        server.load(new File(args[0]));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // the input ended
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        int resume = 0;
        while (true) {
            for (String line; server.getCurrentTick() >= resume && (line = lines.poll()) != null; ) {
                if (line.isBlank()) continue;
                if (line.trim().equals("stop")) {
                    server.stop();
                    System.exit(0);
                }
                try {
                    resume = server.getCurrentTick() + run(server, line.trim());
                } catch (IndexOutOfBoundsException | NumberFormatException e) {
                    System.out.println("[host] " + USAGE);
                } catch (RuntimeException e) {
                    System.out.println("[host] " + e.getMessage());
                }
            }
            try {
                server.tick();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            // When a tick overruns, the schedule restarts from now, so missed ticks are dropped,
            // where the game's loop runs extra ticks to catch up.
            if (sleep > 0) Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
            else next = System.nanoTime();
        }
    }

    /** Runs one line; the ticks to wait before the next. */
    private static int run(StandinServer server, String line) {
        String[] w = line.split(" +");
        String rest = w.length > 2 ? line.split(" +", 3)[2] : "";
        StandinPlayer p = w.length > 1 && !List.of("join", "wait", "summon").contains(w[0]) ? server.player(w[1]) : null;
        switch (w[0]) {
            case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> server.quit(online(p, w));
            case "move" -> online(p, w).move(d(w[2]), d(w[3]), d(w[4]));
            case "look" -> online(p, w).setRotation((float) d(w[2]), (float) d(w[3]));
            case "as" -> online(p, w).command(rest);
            case "chat" -> online(p, w).chat(rest);
            case "attack" -> online(p, w).attack(find(online(p, w), rest));
            case "click" -> online(p, w).click(i(w[2]), w.length < 4 ? ClickType.LEFT : switch (w[3]) {
                case "right" -> ClickType.RIGHT;
                case "shift" -> ClickType.SHIFT_LEFT;
                case "shift-right" -> ClickType.SHIFT_RIGHT;
                default -> ClickType.LEFT;
            });
            case "dialog" -> online(p, w).answer(rest.equals("cancel") ? null : rest);
            case "place" -> online(p, w).place(i(w[2]), i(w[3]), i(w[4]), Material.valueOf(w[5].toUpperCase(Locale.ROOT)));
            case "break" -> online(p, w).dig(i(w[2]), i(w[3]), i(w[4]));
            case "use" -> online(p, w).use(i(w[2]), i(w[3]), i(w[4]));
            case "die" -> online(p, w).kill();
            case "summon" -> server.world().spawnEntity(new Location(server.world(), d(w[2]), d(w[3]), d(w[4])),
                    EntityType.valueOf(w[1].replace("minecraft:", "").toUpperCase(Locale.ROOT)));
            case "who" -> server.getOnlinePlayers().forEach(q -> System.out.println("[who] " + describe(q)
                    + " " + q.getGameMode() + (q.isOp() ? " op" : "")));
            case "entities" -> server.getWorlds().forEach(x -> x.getEntities().forEach(e -> System.out.println(
                    "[entities] " + describe(e) + (e.isGlowing() ? " glowing" : "") + ((Teams) server.getScoreboardManager()
                            .getMainScoreboard()).teamOf(e instanceof Player ? e.getName() : e.getUniqueId().toString()))));
            case "tablist" -> System.out.println("[tablist " + w[1] + "] " + String.join(", ", online(p, w).tabList()));
            case "particles" -> {
                var seen = online(p, w).particles().entrySet().stream().map(e -> e.getValue() + " " + e.getKey()).toList();
                System.out.println("[particles to " + w[1] + "] " + (seen.isEmpty() ? "none" : String.join(", ", seen)));
            }
            case "ping" -> {
                var ping = server.ping();
                System.out.println("[ping] " + Text.plain(ping.motd()) + " | " + ping.getNumPlayers() + "/" + ping.getMaxPlayers()
                        + " | " + String.join(", ", ping.getListedPlayers().stream().map(i -> i.name()).toList()));
            }
            case "wait" -> { return Integer.parseInt(w[1]); }
            default -> {
                if (server.isCommand(w[0])) server.command(server.getConsoleSender(), line);
                else System.out.println("[host] " + USAGE);
            }
        }
        return 0;
    }

    private static StandinPlayer online(StandinPlayer p, String[] w) {
        if (p == null) throw new IllegalArgumentException("No player " + (w.length > 1 ? w[1] : "") + " online");
        return p;
    }

    /** The entity of that UUID, else the nearest one of that name in the player's world. */
    private static Entity find(StandinPlayer p, String name) {
        for (Entity e : p.getWorld().getEntities()) if (e.getUniqueId().toString().equals(name)) return e;
        return p.getWorld().getEntities().stream().filter(e -> e != p && e.getName().equalsIgnoreCase(name))
                .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(p.getLocation())))
                .orElseThrow(() -> new IllegalArgumentException("No entity " + name + " in " + p.getWorld().getName()));
    }

    private static String describe(Entity e) {
        String health = e instanceof LivingEntity l ? String.format(Locale.ROOT, " health %.1f", l.getHealth()) : "";
        return String.format(Locale.ROOT, "%s %s %s %.2f %.2f %.2f", e.getType(), e.getName(), e.getWorld().getName(), e.getX(),
                e.getY(), e.getZ()) + health + " " + e.getUniqueId();
    }

    private static double d(String s) { return Double.parseDouble(s); }
    private static int i(String s) { return Integer.parseInt(s); }
}
