/*
 * Forwards world and player events to the core's GameEvents, wrapping Bukkit objects through the
 * PaperWorld, PaperBlocks and PaperEntities adapters first. Most block handlers run at MONITOR
 * with ignoreCancelled, so only changes that go through are reported, and explosions, flows and
 * burns report just a column (x, z) per block. The ping and /list handlers change what players
 * see: bots are added to the ping's count and sample. The list commands are cancelled at LOWEST
 * priority, which runs before other handlers, and are answered with GameEvents' own text.
 */
package dev.ixvador.listener;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import dev.ixvador.IxvaDorPlugin;
import dev.ixvador.bot.Bot;
import dev.ixvador.bot.GameEvents;
import dev.ixvador.paper.PaperBlocks;
import dev.ixvador.paper.PaperEntities;
import dev.ixvador.paper.PaperWorld;
import dev.ixvador.util.Locations;
import dev.ixvador.util.Vec3;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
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
import org.bukkit.event.entity.EntityPortalEnterEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.world.GenericGameEvent;

/**
 * Hands the world and player events the bots care about to {@link GameEvents}: block changes
 * (path cache, block tracker), crafting tables, joins, respawns, portals, advancements and
 * vibrations, and puts bots into the server list ping and /list.
 */
public final class WorldPlayerListener implements Listener {

    /**
     * Only used to reach the core; it holds no event state of its own.
     */
    private final IxvaDorPlugin plugin;

    public WorldPlayerListener(IxvaDorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Looks up GameEvents through plugin.core() on every call instead of storing it, so each
     * handler reaches whatever instance the core holds at that moment.
     */
    private GameEvents events() {
        return plugin.core().gameEvents();
    }

    // --- Path cache invalidation on world change (monitor, post-state) ---

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block b = event.getBlockPlaced();
        events().playerPlacedBlock(PaperWorld.of(b.getWorld()), Locations.pos(b));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block b = event.getBlock();
        // During BlockBreakEvent the block still has its pre-break material, so the type passed is
        // the material that was broken.
        events().playerBrokeBlock(PaperWorld.of(b.getWorld()), Locations.pos(b), PaperBlocks.of(b.getType()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Only x and z are sent, so several exploded blocks in one column produce repeated calls
        // with the same pair.
        for (Block b : event.blockList()) events().blockChanged(PaperWorld.of(b.getWorld()), b.getX(), b.getZ());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Same column reporting as block explosions, for explosions caused by entities.
        for (Block b : event.blockList()) {
            events().blockChanged(PaperWorld.of(b.getWorld()), b.getX(), b.getZ());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        // The destination block is reported because that is where the liquid ends up, not where it
        // came from.
        Block to = event.getToBlock();
        events().blockChanged(PaperWorld.of(to.getWorld()), to.getX(), to.getZ());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        Block b = event.getBlock();
        events().blockChanged(PaperWorld.of(b.getWorld()), b.getX(), b.getZ());
    }

    // --- Crafting-table use tracking ---

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent event) {
        // This handler has no ignoreCancelled, so a cancelled right-click on a crafting table
        // still counts. A click that opens the table may be reported again by onOpen.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null
                && event.getClickedBlock().getType() == Material.CRAFTING_TABLE) {
            events().playerUsedCraftingTable(PaperEntities.of(event.getPlayer()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        // WORKBENCH catches tables opened by any means, and the instanceof check drops viewers
        // that are not players.
        if (event.getInventory().getType() == InventoryType.WORKBENCH
                && event.getPlayer() instanceof Player p) {
            events().playerUsedCraftingTable(PaperEntities.of(p));
        }
    }

    // --- Players joining/respawning ---

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Runs at default priority, unlike the MONITOR handlers around it.
        events().playerJoined(PaperEntities.of(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        // GameEvents acts next tick, once the player stands at the respawn location.
        events().playerRespawned(PaperEntities.of(event.getPlayer()));
    }

    // --- Portals, advancements, vibrations ---

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPortalEnter(EntityPortalEnterEvent event) {
        if (event.getEntity() instanceof Player p) {
            // The position is the block at the event location, which is the portal block the
            // player touched.
            events().playerInPortal(PaperEntities.of(p), Locations.pos(event.getLocation().getBlock()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Only a change right after a portal touch counts as a portal trip; PlayerTravel decides.
        events().playerTookPortal(PaperEntities.of(event.getPlayer()), PaperWorld.of(event.getFrom()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        // The advancement is passed as its namespaced key string, in the form namespace:path.
        events().playerAdvancement(PaperEntities.of(event.getPlayer()), event.getAdvancement().getKey().asString());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVibration(GenericGameEvent event) {
        // Only game events whose source entity is a player are passed on, and the location keeps
        // full double precision as a Vec3.
        if (event.getEntity() instanceof Player p) {
            Location at = event.getLocation();
            events().playerVibration(PaperEntities.of(p), new Vec3(at.getX(), at.getY(), at.getZ()));
        }
    }

    // --- Server list ---

    @EventHandler(priority = EventPriority.HIGH)
    public void onPing(PaperServerListPingEvent event) {
        List<Bot> bots = events().botsForServerList();
        // With no bots, the ping is left exactly as the server built it.
        if (bots.isEmpty()) return;
        // The count grows by every bot, even those that will not fit in the sample.
        event.setNumPlayers(event.getNumPlayers() + bots.size());
        // Bots are appended to the hover sample, which is capped at 12 entries.
        List<PaperServerListPingEvent.ListedPlayerInfo> listed = event.getListedPlayers();
        for (Bot b : bots) {
            // Example: if 10 real players are already listed and there are 5 bots, the count rises
            // by 5 but only 2 bots are added before the check breaks the loop.
            if (listed.size() >= 12) break;
            listed.add(new PaperServerListPingEvent.ListedPlayerInfo(b.profileName(), b.id()));
        }
    }

    // --- /list ---

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // substring(1) strips the leading slash before matching. The permission check means
        // players without list rights fall through to normal command handling.
        if (events().replacesListCommand(event.getMessage().substring(1))
                && event.getPlayer().hasPermission("minecraft.command.list")) {
            // Cancelling stops the normal /list from sending a second reply.
            event.setCancelled(true);
            event.getPlayer().sendMessage(events().listText());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onConsoleCommand(ServerCommandEvent event) {
        // Console commands arrive without a slash and pass no permission check, so the console
        // always gets the replacement text when the command matches.
        if (events().replacesListCommand(event.getCommand())) {
            event.setCancelled(true);
            event.getSender().sendMessage(events().listText());
        }
    }
}
