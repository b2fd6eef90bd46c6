/*
 * Wraps a Paper entity death event so bot code can read the cause and change drops and experience
 * on the event itself.
 */
package dev.ixvador.paper;

import dev.ixvador.platform.BotDeath;
import dev.ixvador.platform.DamageInfo;
import dev.ixvador.platform.GameItem;

import org.bukkit.event.entity.EntityDeathEvent;

/** A Paper death event as a bot's {@link BotDeath}. */
public record PaperBotDeath(EntityDeathEvent event) implements BotDeath {

    @Override
    public DamageInfo source() {
        // A new wrapper is made on each call.
        return new PaperDamageInfo(event.getDamageSource());
    }

    @Override
    public void clearDrops() {
        event.getDrops().clear();
    }

    @Override
    public void addDrop(GameItem item) {
        // The item is converted to a Bukkit ItemStack and appended to the event's own drop list.
        event.getDrops().add(PaperItems.stack(item));
    }

    @Override
    public void setDroppedExp(int experience) {
        event.setDroppedExp(experience);
    }
}
