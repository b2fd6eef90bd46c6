package dev.ixvador.fidelity;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import dev.ixvador.bot.Bot;
import dev.ixvador.bot.SkinData;
import dev.ixvador.host.BotTabList;
import dev.ixvador.paper.PaperEntities;
import dev.ixvador.platform.GamePlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Every online player sees each bot in the tab list, under its visual name and skin. Paper has no
 * API for a tab entry that is not a real player, so the entries go out as the server's own
 * player-info packets, found by reflection in {@link #init()}; without them the service stays off.
 */
public final class TabListService implements BotTabList {
    private static final String PACKETS = "net.minecraft.network.protocol.game.";

    private final Logger logger;
    private final BooleanSupplier enabled;
    private final Map<UUID, Bot> bots = new LinkedHashMap<>();
    /** Added since the last tick, sent together on the next one. */
    private final Set<Bot> pending = new LinkedHashSet<>();
    private boolean available;
    private Object addActions;
    private Constructor<?> updatePacket;
    private Constructor<?> entry;
    private Constructor<?> removePacket;
    private Field connection;
    private Method send;
    private Method gameProfile;

    public TabListService(Logger logger, BooleanSupplier enabled) {
        this.logger = logger;
        this.enabled = enabled;
    }

    /** Finds the packets, a player's connection and the profile they carry; logs and stays off without them. */
    public void init() {
        try {
            Class<?> update = Class.forName(PACKETS + "ClientboundPlayerInfoUpdatePacket");
            addActions = actions(Class.forName(update.getName() + "$Action"));
            updatePacket = update.getConstructor(EnumSet.class, List.class);
            Class<?> entryType = Class.forName(update.getName() + "$Entry");
            entry = entryType.getConstructor(Arrays.stream(entryType.getRecordComponents())
                    .map(RecordComponent::getType).toArray(Class<?>[]::new));
            removePacket = Class.forName(PACKETS + "ClientboundPlayerInfoRemovePacket").getConstructor(List.class);
            // A player's handle (getHandle() of the server's Player) holds its connection.
            connection = Class.forName("net.minecraft.server.level.ServerPlayer").getField("connection");
            send = Arrays.stream(connection.getType().getMethods())
                    .filter(m -> m.getName().equals("send") && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isAssignableFrom(update))
                    .findFirst().orElseThrow(() -> new NoSuchMethodException("send"));
            gameProfile = Bukkit.createProfile(UUID.randomUUID(), "Bot").getClass().getMethod("buildGameProfile");
            available = true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.warning("Bots stay out of the tab list: this server does not offer the player-info packets (" + e + ").");
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object actions(Class action) {
        return EnumSet.of(Enum.valueOf(action, "ADD_PLAYER"), Enum.valueOf(action, "UPDATE_LISTED"));
    }

    @Override
    public void add(Bot bot) {
        if (!available) return;
        bots.put(bot.id(), bot);
        pending.add(bot);
    }

    @Override
    public void remove(Bot bot) {
        if (bots.remove(bot.id()) == null) return;
        pending.remove(bot);
        if (enabled.getAsBoolean()) send(Bukkit.getOnlinePlayers(), false, List.of(bot));
    }

    @Override
    public void refresh(Bot bot) {
        if (!bots.containsKey(bot.id()) || !enabled.getAsBoolean()) return;
        // Removed first: a client keeps the skin of an entry it already has.
        send(Bukkit.getOnlinePlayers(), false, List.of(bot));
        send(Bukkit.getOnlinePlayers(), true, List.of(bot));
    }

    @Override
    public void sendAll(GamePlayer player) {
        if (enabled.getAsBoolean()) send(List.of(PaperEntities.bukkit(player)), true, bots.values());
    }

    @Override
    public void resync() {
        pending.clear();
        send(Bukkit.getOnlinePlayers(), false, bots.values());
        if (enabled.getAsBoolean()) send(Bukkit.getOnlinePlayers(), true, bots.values());
    }

    @Override
    public void tick(int tickCount) {
        if (pending.isEmpty()) return;
        if (enabled.getAsBoolean()) send(Bukkit.getOnlinePlayers(), true, pending);
        pending.clear();
    }

    @Override
    public void clear() {
        if (enabled.getAsBoolean()) send(Bukkit.getOnlinePlayers(), false, bots.values());
        bots.clear();
        pending.clear();
    }

    /** Sends the add (or remove) packet of these bots to each player; a failure turns the service off. */
    private void send(Collection<? extends Player> to, boolean add, Collection<Bot> list) {
        if (!available || to.isEmpty() || list.isEmpty()) return;
        try {
            Object packet = add ? addPacket(list) : removePacket.newInstance(list.stream().map(Bot::id).toList());
            for (Player p : to) send.invoke(connection.get(p.getClass().getMethod("getHandle").invoke(p)), packet);
        } catch (ReflectiveOperationException | RuntimeException e) {
            available = false;
            logger.warning("Bots left the tab list: the player-info packets failed (" + e + ").");
        }
    }

    private Object addPacket(Collection<Bot> list) throws ReflectiveOperationException {
        List<Object> entries = new ArrayList<>();
        for (Bot bot : list) {
            // A profile name holds at most 16 characters.
            String name = bot.visualName().length() > 16 ? bot.visualName().substring(0, 16) : bot.visualName();
            PlayerProfile profile = Bukkit.createProfile(bot.id(), name);
            SkinData skin = bot.skin();
            if (skin != null && skin.valid()) profile.setProperty(new ProfileProperty("textures", skin.value(), skin.signature()));
            Object built = gameProfile.invoke(profile);
            // The entry's parts by type: the id and profile, listed and shown (true), no latency or
            // order (0), the first game mode, nothing else.
            Class<?>[] types = entry.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Class<?> t = types[i];
                args[i] = t == UUID.class ? bot.id() : t.isInstance(built) ? built : t == boolean.class ? Boolean.TRUE
                        : t == int.class ? Integer.valueOf(0) : t.isEnum() ? t.getEnumConstants()[0] : null;
            }
            entries.add(entry.newInstance(args));
        }
        return updatePacket.newInstance(addActions, entries);
    }
}
