package dev.ixvador.listener;

import com.destroystokyo.paper.entity.ai.Goal;
import com.destroystokyo.paper.entity.ai.GoalKey;
import com.destroystokyo.paper.entity.ai.GoalType;
import com.destroystokyo.paper.entity.ai.MobGoals;
import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import dev.ixvador.IxvaDorPlugin;
import dev.ixvador.bot.MobTargeting;
import dev.ixvador.paper.Kinds;
import dev.ixvador.paper.PaperEntities;

import java.util.EnumSet;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Mob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Instala nos mobs o goal de alvo de bots do {@link MobTargeting}, via
 * {@link MobGoals} do Paper. O goal se identifica pela NamespacedKey
 * "alvo_bots", então instalar de novo no mesmo mob nunca empilha.
 */
public final class MobTargetGoals implements Listener {

    /** Prioridade do goal de alvo. */
    private static final int PRIORITY = 2;
    private final IxvaDorPlugin plugin;
    private final MobTargeting targeting;
    private final GoalKey<Mob> key;

    public MobTargetGoals(final IxvaDorPlugin plugin, final MobTargeting targeting) {
        this.plugin = plugin;
        this.targeting = targeting;
        // The key is fixed per plugin. install relies on every TargetBotGoal returning this same
        // key for its duplicate check.
        this.key = GoalKey.of(Mob.class, new NamespacedKey(plugin, "alvo_bots"));
    }

    /**
     * Instala o goal em todo mob que entra num mundo.
     */
    @EventHandler
    public void onAdd(final EntityAddToWorldEvent event) {
        // Covers mobs added after startup. installAll covers mobs already in the worlds.
        if (event.getEntity() instanceof Mob mob) this.install(mob);
    }

    /**
     * Instala o goal nos mobs que já estão nos mundos.
     */
    public void installAll() {
        // Mobs that already have the goal are skipped, so this can run after onAdd without adding
        // a second copy.
        for (World w : plugin.getServer().getWorlds()) for (Mob m : w.getEntitiesByClass(Mob.class)) {
            this.install(m);
        }
    }

    /**
     * Instala o goal de alvo de bots se o tipo do mob o quiser e o mob ainda
     * não o tiver.
     */
    private void install(final Mob mob) {
        // The kind check comes first, so unwanted kinds never touch MobGoals.
        if (!this.targeting.wantsGoal(Kinds.of(mob.getType()))) return;
        MobGoals goals = plugin.getServer().getMobGoals();
        if (!goals.hasGoal(mob, this.key)) {
            // Lower priority numbers are tried first by the goal selector.
            goals.addGoal(mob, PRIORITY, new TargetBotGoal(mob));
        }
    }

    /**
     * Delega tudo ao goal da plataforma.
     */
    private final class TargetBotGoal implements Goal<Mob> {

        private final MobTargeting.TargetBotGoal goal;

        TargetBotGoal(final Mob mob) {
            // One platform goal is created per mob when it is installed, not on each activation.
            this.goal = targeting.goal(PaperEntities.of(mob));
        }

        @Override
        public boolean shouldActivate() {
            return this.goal.shouldActivate();
        }

        @Override
        public boolean shouldStayActive() {
            return this.goal.shouldStayActive();
        }

        @Override
        public void start() {
            this.goal.start();
        }

        @Override
        public void stop() {
            this.goal.stop();
        }

        @Override
        public GoalKey<Mob> getKey() {
            return MobTargetGoals.this.key;
        }

        @Override
        public EnumSet<GoalType> getTypes() {
            // TARGET only, so it competes with other target goals but not with movement or look
            // goals.
            return EnumSet.of(GoalType.TARGET);
        }
    }
}
