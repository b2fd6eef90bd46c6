package dev.ixvador.listener;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import dev.ixvador.IxvaDorPlugin;
import dev.ixvador.bot.Bot;
import dev.ixvador.util.Pos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.JoinConfiguration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Keeps the path cache and the bot block tracker in step with world changes, and puts bots into
 * the server list ping and /list.
 */
public final class WorldPlayerListener implements Listener {

    private final IxvaDorPlugin plugin;

    public WorldPlayerListener(IxvaDorPlugin plugin) {
        this.plugin = plugin;
    }

    // --- Path cache invalidation on world change (monitor, post-state) ---

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // MONITOR with ignoreCancelled runs after every other listener has decided, so only
        // placements that actually stand are recorded.
        Block b = event.getBlockPlaced();
        plugin.botManager().blockTracker().markPlaced(b.getWorld(), Pos.of(b));
        // Invalidation is per column: only x and z are passed, never the height.
        plugin.pathService().invalidate(b.getWorld(), b.getX(), b.getZ());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block b = event.getBlock();
        Pos p = Pos.of(b);
        plugin.botManager().blockTracker().unmark(b.getWorld(), p);
        plugin.pathService().invalidate(b.getWorld(), b.getX(), b.getZ());
        // Broken beds are reported to the cave ambush.
        if (b.getType().name().endsWith("_BED")) {
            plugin.botManager().caveAmbush().onBlockBroken(b.getWorld(), p);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        for (Block b : event.blockList()) plugin.pathService().invalidate(b.getWorld(), b.getX(), b.getZ());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        for (Block b : event.blockList()) {
            plugin.pathService().invalidate(b.getWorld(), b.getX(), b.getZ());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        Block to = event.getToBlock();
        plugin.pathService().invalidate(to.getWorld(), to.getX(), to.getZ());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        Block b = event.getBlock();
        plugin.pathService().invalidate(b.getWorld(), b.getX(), b.getZ());
    }

    // --- Crafting-table use tracking ---

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent event) {
        // ignoreCancelled is off here, so a click is recorded even when another plugin cancelled
        // it. A click that opens the table also reaches onOpen, so both handlers call
        // recordCraftingTableUse.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null
                && event.getClickedBlock().getType() == Material.CRAFTING_TABLE) {
            plugin.botManager().tactics().recordCraftingTableUse(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        // This matches any workbench inventory, not only one opened from a clicked block.
        if (event.getInventory().getType() == InventoryType.WORKBENCH
                && event.getPlayer() instanceof Player p) {
            plugin.botManager().tactics().recordCraftingTableUse(p);
        }
    }

    // --- Players joining/respawning ---

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // admit returns at once when no hunt is active, so joining while idle registers nothing.
        plugin.botManager().policy().admit(p);
        // Tab entries are sent two ticks later, after the join has settled.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may leave within the two ticks, and the scheduled task still runs.
            if (p.isOnline()) plugin.tabList().sendAll(p);
        }, 2L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        Player p = event.getPlayer();
        // Next tick, once the player stands at the respawn location.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Bot b : plugin.botManager().aliveBots()) {
                if (!b.world().equals(p.getWorld())) continue;
                // Only horizontal distance counts; a height difference is ignored.
                double d = Math.hypot(b.pos().x() - p.getX(), b.pos().z() - p.getZ());
                // Far bots redistribute after a delay of one second per 10 blocks.
                if (d > 150.0) {
                    // Delay in ticks, for example d = 300 gives 300 / 10 * 20 = 600 ticks (30 s).
                    // Only bots past 150 blocks get here, so the delay is always above 300 ticks.
                    b.brain().forceRedistributeWithDelay((int) (d / 10.0 * 20.0));
                }
            }
        });
    }

    // --- Server list ---

    @EventHandler(priority = EventPriority.HIGH)
    public void onPing(PaperServerListPingEvent event) {
        if (!plugin.settings().countInServerList.on()) return;
        List<Bot> bots = plugin.botManager().aliveBots();
        if (bots.isEmpty()) return;
        // The count includes every alive bot, even those left out of the capped sample below.
        event.setNumPlayers(event.getNumPlayers() + bots.size());
        // Bots are appended to the hover sample, which is capped at 12 entries.
        List<PaperServerListPingEvent.ListedPlayerInfo> listed = event.getListedPlayers();
        for (Bot b : bots) {
            // The cap counts real players already in the sample, so 12 real entries leave no room
            // for bots.
            if (listed.size() >= 12) break;
            listed.add(new PaperServerListPingEvent.ListedPlayerInfo(b.profileName(), b.id()));
        }
    }

    // --- /list ---

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // Player command messages carry the leading '/', which substring(1) strips.
        if (isListCommand(event.getMessage().substring(1))
                && event.getPlayer().hasPermission("minecraft.command.list")) {
            // LOWEST priority lets this cancel before other listeners see the command. Players
            // without the permission fall through to the normal handling.
            event.setCancelled(true);
            sendList(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onConsoleCommand(ServerCommandEvent event) {
        // Console commands carry no slash, and there is no permission check here.
        if (isListCommand(event.getCommand())) {
            event.setCancelled(true);
            sendList(event.getSender());
        }
    }

    private boolean isListCommand(String raw) {
        if (!plugin.settings().replaceListCommand.on()) return false;
        // No bots alive: the vanilla /list is left alone.
        if (plugin.botManager().aliveCount() == 0) return false;
        // An exact match is required, so "list uuids" or any other arguments go to the vanilla
        // command.
        String cmd = raw.trim().toLowerCase(Locale.ROOT);
        return cmd.equals("list") || cmd.equals("minecraft:list");
    }

    private void sendList(CommandSender to) {
        List<Component> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) names.add(p.displayName());
        for (Bot b : plugin.botManager().aliveBots()) names.add(Component.text(b.profileName()));
        // Bots count towards the total, so count can exceed max.
        int count = names.size();
        int max = Bukkit.getMaxPlayers();
        // Reuses the vanilla translation key, so the client renders it in its own language.
        to.sendMessage(Component.translatable("commands.list.players",
                new ComponentLike[]{Component.text(count), Component.text(max),
                Component.join(JoinConfiguration.commas(true), names)}));
    }
}
