// Stand-in for the Paper server: an online player, moved and acted for by the host (where a game client would).
package dev.ixvador.standin;

import com.mojang.authlib.GameProfile;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.ConfirmationType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.GenericGameEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandinPlayer extends StandinLiving implements Player {
    private final String name;
    private final StandinInventory.Players inventory = new StandinInventory.Players(this);
    private final StandinInventory crafting = new StandinInventory(this, 5, InventoryType.CRAFTING,
            Component.text("Crafting"));
    boolean op, online = true;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Component displayName;
    private boolean sneaking;
    private InventoryView view;
    private DialogLike dialog;
    private int respawnAt = -1, portalTicks;
    private final Set<NamespacedKey> advancements = new HashSet<>();
    private final ServerPlayer handle = new ServerPlayer();
    /** The particles shown to this player alone since the last ask, counted by kind and colour. */
    private final Map<String, Integer> particles = new TreeMap<>();

    StandinPlayer(StandinWorld world, String name, boolean op) {
        super(world, world.getSpawnLocation(), EntityType.PLAYER,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.op = op;
        this.displayName = Component.text(name);
        equipment = new StandinInventory.Equipment(this, inventory);
        attribute(Attribute.ATTACK_SPEED, 4);
    }

    /** The client moves the player: only gravity applies here (so it stands on the ground), and natural regeneration. */
    @Override
    void tick() {
        if (dead) {
            if (respawnAt >= 0 && server.getCurrentTick() >= respawnAt) respawn();
            return;
        }
        velocity.setX(0).setZ(0);
        super.tick();
        if (portal != null && portalCooldown > 0) portalCooldown = 10;
        portalTicks = portal == Material.NETHER_PORTAL && portalCooldown == 0 ? portalTicks + 1 : 0;
        int delay = gameMode == GameMode.CREATIVE ? 1 : 80;
        if (!dead && portalCooldown == 0 && (portal == Material.END_PORTAL || portalTicks >= delay)) travel();
        if (!dead && ticksLived % 80 == 0 && health < maxHealth()
                && Boolean.TRUE.equals(world.getGameRuleValue(GameRules.NATURAL_HEALTH_REGENERATION))) {
            health = Math.min(maxHealth(), health + 1);
        }
    }

    @Override
    void fell(float distance) {
        vibrate(getLocation());
        super.fell(distance);
    }

    /** A vibration this player makes there (GenericGameEvent). */
    private void vibrate(Location at) { new GenericGameEvent(at, this).callEvent(); }

    @Override
    boolean immune(DamageType type) {
        return super.immune(type) || gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR;
    }

    /**
     * The game's death message: "death.attack.<id>", with ".player" when someone is to blame (the causing entity,
     * else the player who last hurt it) and the game has that text.
     */
    @Override
    EntityDeathEvent deathEvent(DamageSource source, List<ItemStack> drops) {
        for (ItemStack s : inventory.items) if (s != null) drops.add(s);
        Entity by = source.getCausingEntity() != null ? source.getCausingEntity() : getKiller();
        String key = "death.attack." + source.getDamageType().getTranslationKey();
        if (by != null && by != this && Text.knows(key + ".player")) key += ".player";
        Component message = by != null && by != this ? Component.translatable(key, displayName, by.name())
                : Component.translatable(key, displayName);
        return new PlayerDeathEvent(this, source, drops, 0, message);
    }

    @Override
    void afterDeath(EntityDeathEvent event) {
        inventory.clear();
        closeInventory();
        Component message = ((PlayerDeathEvent) event).deathMessage();
        if (message != null && Boolean.TRUE.equals(world.getGameRuleValue(GameRules.SHOW_DEATH_MESSAGES))) {
            server.broadcast(message);
        }
        respawnAt = server.getCurrentTick() + 1;
    }

    /**
     * Through the portal it stands in: a nether portal links the overworld and the nether (coordinates x8 or /8,
     * a portal frame built where it arrives), an end portal the overworld and the end (each one's spawn). Its
     * portal cooldown lasts while it still touches a portal.
     */
    private void travel() {
        World.Environment here = world.getEnvironment(), other = portal == Material.END_PORTAL ? World.Environment.THE_END
                : World.Environment.NETHER;
        boolean nether = other == World.Environment.NETHER;
        StandinWorld to = server.world(here == other ? World.Environment.NORMAL : other);
        double f = here == World.Environment.NETHER ? 8 : 0.125;
        Location spawn = to.getSpawnLocation();
        int bx = floor(nether ? x * f : spawn.getX()), bz = floor(nether ? z * f : spawn.getZ());
        int by = to.surface + 1;
        while (by < to.maxY - 4 && !(to.getType(bx, by, bz).isAir() && to.getType(bx, by + 1, bz).isAir())) by++;
        if (nether) {
            for (int dx = -1; dx <= 2; dx++) {
                for (int dy = -1; dy <= 3; dy++) {
                    boolean frame = dx == -1 || dx == 2 || dy == -1 || dy == 3;
                    to.set(bx + dx, by + dy, bz, (frame ? Material.OBSIDIAN : Material.NETHER_PORTAL).createBlockData());
                }
            }
        }
        portalCooldown = 10;
        relocate(new Location(to, bx + 0.5, by, bz + 0.5, yaw, pitch));
    }

    /** In another world: PlayerChangedWorldEvent; the first time in the nether or the end, its advancement. */
    @Override
    void relocate(Location to) {
        StandinWorld from = world;
        super.relocate(to);
        if (world == from) return;
        new PlayerChangedWorldEvent(this, from).callEvent();
        World.Environment env = world.getEnvironment();
        NamespacedKey key = env == World.Environment.NORMAL ? null
                : NamespacedKey.minecraft(env == World.Environment.NETHER ? "story/enter_the_nether" : "story/enter_the_end");
        if (key != null && advancements.add(key)) new PlayerAdvancementDoneEvent(this, server.getAdvancement(key)).callEvent();
    }

    /** Back to life at the world spawn (or where PlayerRespawnEvent moves it). */
    void respawn() {
        respawnAt = -1;
        dead = false;
        health = maxHealth();
        effects.clear();
        fireTicks = 0;
        velocity.zero();
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, server.world().getSpawnLocation());
        event.callEvent();
        relocate(event.getRespawnLocation());
    }

    // ---- what a client does ----

    /** Steps to a position (no event), keeping the view direction. */
    public void move(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        if (!sneaking) vibrate(getLocation());
    }

    /** Types a command line (with or without the '/'); false when it was stopped or failed. */
    public boolean command(String line) { return server.command(this, line); }

    /** Says something in chat. */
    public void chat(String message) {
        server.broadcast(Component.translatable("chat.type.text", displayName, Component.text(message)));
    }

    /** Hits the entity with what it holds: its attack damage as a player attack. */
    public void attack(Entity target) {
        if (target instanceof org.bukkit.entity.Damageable d) {
            vibrate(target.getLocation());
            d.damage(getAttribute(Attribute.ATTACK_DAMAGE).getValue(),
                    DamageSource.builder(DamageType.PLAYER_ATTACK).withCausingEntity(this).withDirectEntity(this).build());
        }
    }

    /** Clicks a raw slot of the open view (the player's own inventory when none is open). */
    public void click(int rawSlot, ClickType click) {
        new InventoryClickEvent(getOpenInventory(), rawSlot, click).callEvent();
    }

    /** Answers the open dialog: its yes button with text in its first input, or its no button when text is null. */
    public void answer(String text) {
        if (!(dialog instanceof DialogRegistryEntry d) || !(d.type() instanceof ConfirmationType type)) return;
        dialog = null;
        Map<String, String> values = new HashMap<>();
        for (DialogInput in : d.base().inputs()) values.put(in.key(), in instanceof TextDialogInput t ? t.initial() : null);
        if (text != null && !d.base().inputs().isEmpty()) values.put(d.base().inputs().getFirst().key(), text);
        ActionButton button = text == null ? type.noButton() : type.yesButton();
        if (button.action() instanceof DialogAction.CustomClickAction click) {
            new PlayerCustomClickEvent(click.id(), (PlayerGameConnection) () -> this, values::get).callEvent();
        }
    }

    /** Dies at once (as by /kill). */
    public void kill() { damage(Float.MAX_VALUE, DamageSource.builder(DamageType.GENERIC_KILL).build()); }

    /** Places a block (BlockPlaceEvent first); false when cancelled. */
    public boolean place(int x, int y, int z, Material type) {
        Block b = world.getBlockAt(x, y, z);
        ItemStack item = type.isItem() ? new ItemStack(type) : ItemStack.empty();
        if (!new BlockPlaceEvent(b, b.getRelative(BlockFace.DOWN), item, this).callEvent()) return false;
        b.setType(type);
        vibrate(b.getLocation());
        return true;
    }

    /** Breaks a block with what it holds (BlockBreakEvent first); false when cancelled. */
    public boolean dig(int x, int y, int z) {
        Block b = world.getBlockAt(x, y, z);
        BlockBreakEvent event = new BlockBreakEvent(b, this);
        if (!event.callEvent()) return false;
        if (event.isDropItems()) b.breakNaturally(inventory.getItemInMainHand(), true);
        else b.setType(Material.AIR);
        vibrate(b.getLocation());
        return true;
    }

    /** Right-clicks a block (PlayerInteractEvent); a crafting table opens a workbench. */
    public void use(int x, int y, int z) {
        Block b = world.getBlockAt(x, y, z);
        ItemStack hand = inventory.getItemInMainHand();
        if (new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, hand, b, BlockFace.UP).callEvent()
                && b.getType() == Material.CRAFTING_TABLE) {
            openInventory(new StandinInventory(null, 10, InventoryType.WORKBENCH, Component.text("Crafting")));
        }
    }

    /** Names in this player's tab list: the online players, then the entries sent to its client. */
    public List<String> tabList() {
        List<String> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) out.add(p.getName());
        for (GameProfile p : handle.connection.tabList()) out.add(p.name());
        return out;
    }

    /** The server-side player behind this one (its connection keeps what the client shows). */
    public ServerPlayer getHandle() { return handle; }

    /** The particles shown to this player alone since the last ask, counted by kind and colour ("DUST #55FF55"). */
    public synchronized Map<String, Integer> particles() {
        Map<String, Integer> seen = new TreeMap<>(particles);
        particles.clear();
        return seen;
    }

    public boolean isOp() { return op; }

    // ---- Player ----

    @Override public String getName() { return name; }
    @Override public Component name() { return Component.text(name); }
    @Override public String label() { return "to " + name; }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(permission, op); }
    @Override public Component displayName() { return displayName; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneak) { sneaking = sneak; }
    @Override public boolean isSprinting() { return false; }
    @Override public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) {}
    @Override public void sendBlockDamage(Location at, float progress, int sourceId) {}
    @Override
    public synchronized <T> void spawnParticle(Particle particle, double x, double y, double z, int count, T data) {
        String colour = data instanceof Particle.DustOptions d ? String.format(" #%06X", d.getColor().asRGB()) : "";
        particles.merge(particle + colour, count, Integer::sum);
    }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isValid() { return online && super.isValid(); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }

    /** Opens the inventory over the player's own (InventoryOpenEvent); prints its title and named slots. */
    @Override
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        InventoryView v = new StandinInventory.View(inv, inventory, this);
        if (!new InventoryOpenEvent(v).callEvent()) return null;
        view = v;
        ((StandinInventory) inv).viewers.add(this);
        StringBuilder slots = new StringBuilder();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s == null) continue;
            Component n = s.getItemMeta() != null && s.getItemMeta().hasDisplayName() ? s.getItemMeta().displayName() : null;
            String label = n != null ? Text.plain(n) : s.getType().getKey().getKey();
            if (!label.isBlank()) slots.append(slots.isEmpty() ? "" : ", ").append(i).append(' ').append(label);
        }
        receive("menu", v.title().append(Component.text(slots.isEmpty() ? "" : ": " + slots)));
        return v;
    }

    @Override
    public void closeInventory() {
        if (view != null) ((StandinInventory) view.getTopInventory()).viewers.remove(this);
        view = null;
    }

    @Override
    public InventoryView getOpenInventory() { return view != null ? view : new StandinInventory.View(crafting, inventory, this); }

    /** Keeps the dialog to answer; prints its title, inputs and buttons. */
    @Override
    public void showDialog(DialogLike dialog) {
        this.dialog = dialog;
        if (!(dialog instanceof DialogRegistryEntry d)) return;
        Component line = d.base().title();
        for (DialogInput in : d.base().inputs()) {
            if (in instanceof TextDialogInput t) {
                line = line.append(Component.text(" | ")).append(t.label()).append(Component.text(" [" + t.initial() + "]"));
            }
        }
        if (d.type() instanceof ConfirmationType c) {
            line = line.append(Component.text(" | ")).append(c.yesButton().label()).append(Component.text(" / "))
                    .append(c.noButton().label());
        }
        receive("dialog", line);
    }

    @Override public void closeDialog() { dialog = null; }
}
