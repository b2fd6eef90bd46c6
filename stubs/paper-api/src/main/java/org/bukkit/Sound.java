// Stand-in for the Paper API: a sound event, found through Registry.SOUND_EVENT.
package org.bukkit;

import java.util.List;
import java.util.stream.Stream;

public interface Sound extends Keyed {
}

/**
 * Only the keys in ALL resolve through Registry.SOUND_EVENT, so lookups of any other game sound
 * give null in this stub.
 */
record SoundImpl(NamespacedKey key) implements Sound {
    /** Every sound the project plays by key, and the block sound groups' sounds. */
    static final List<Sound> ALL = Stream.concat(Stream.of(
            "block.fence_gate.open", "block.note_block.hat", "block.note_block.pling", "block.portal.travel",
            "block.wooden_door.open", "block.wooden_trapdoor.open", "entity.arrow.shoot",
            "entity.enderman.teleport", "entity.ender_dragon.growl", "entity.ender_pearl.throw",
            "entity.experience_orb.pickup", "entity.firework_rocket.launch", "entity.generic.eat",
            "entity.horse.angry", "entity.horse.jump", "entity.horse.saddle", "entity.item.pickup",
            "entity.player.attack.crit", "entity.player.attack.knockback", "entity.player.attack.nodamage",
            "entity.player.attack.strong", "entity.player.attack.sweep", "entity.player.attack.weak",
            "entity.player.burp", "entity.player.hurt", "entity.player.death", "entity.player.levelup",
            "entity.player.teleport", "entity.slime.attack", "entity.wither.death", "entity.generic.explode",
            "item.bucket.empty", "item.bucket.empty_lava", "item.bucket.fill", "item.bucket.fill_lava",
            "item.crossbow.loading_middle", "item.crossbow.loading_start", "item.crossbow.shoot",
            "item.flintandsteel.use", "item.shield.block", "item.shield.break", "item.trident.throw",
            "ui.button.click", "ui.toast.challenge_complete"),
            SoundGroupImpl.NAMES.stream().flatMap(g -> Stream.of("break", "hit", "place", "step", "fall")
                    .map(s -> "block." + g + "." + s)))
            .map(k -> (Sound) new SoundImpl(NamespacedKey.minecraft(k))).toList();

    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.asString(); }
}
