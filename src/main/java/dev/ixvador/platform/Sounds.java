/*
 * Names the sounds the game plays as shared GameSound constants, each built once by GameSound.of
 * from a dot-separated key when this class first loads. Callers pass the same object to
 * GameWorld.playSound or store it in a SoundGroup instead of building keys at each call. The
 * category, volume and pitch are not part of a constant; playSound takes them per call.
 */
package dev.ixvador.platform;

/**
 * The sounds the game plays, as namespaced keys.
 */
public final class Sounds {
    /**
     * Each field name is its key upper-cased with dots turned into underscores, so
     * block.fence_gate.open becomes BLOCK_FENCE_GATE_OPEN; keep that pattern when adding a sound
     * so the key can be read off the name.
     */
    public static final GameSound BLOCK_FENCE_GATE_OPEN = GameSound.of("block.fence_gate.open");
    public static final GameSound BLOCK_GRASS_PLACE = GameSound.of("block.grass.place");
    public static final GameSound BLOCK_NOTE_BLOCK_HAT = GameSound.of("block.note_block.hat");
    public static final GameSound BLOCK_NOTE_BLOCK_PLING = GameSound.of("block.note_block.pling");
    public static final GameSound BLOCK_PORTAL_TRAVEL = GameSound.of("block.portal.travel");
    public static final GameSound BLOCK_WOODEN_DOOR_OPEN = GameSound.of("block.wooden_door.open");
    public static final GameSound BLOCK_WOODEN_TRAPDOOR_OPEN = GameSound.of("block.wooden_trapdoor.open");
    /**
     * Keys are grouped by their first segment, block, entity, item or ui, matching the field
     * prefixes BLOCK_, ENTITY_, ITEM_ and UI_.
     */
    public static final GameSound ENTITY_ARROW_SHOOT = GameSound.of("entity.arrow.shoot");
    public static final GameSound ENTITY_ENDERMAN_TELEPORT = GameSound.of("entity.enderman.teleport");
    public static final GameSound ENTITY_ENDER_DRAGON_GROWL = GameSound.of("entity.ender_dragon.growl");
    public static final GameSound ENTITY_ENDER_PEARL_THROW = GameSound.of("entity.ender_pearl.throw");
    public static final GameSound ENTITY_EXPERIENCE_ORB_PICKUP = GameSound.of("entity.experience_orb.pickup");
    public static final GameSound ENTITY_FIREWORK_ROCKET_LAUNCH = GameSound.of("entity.firework_rocket.launch");
    public static final GameSound ENTITY_GENERIC_EAT = GameSound.of("entity.generic.eat");
    public static final GameSound ENTITY_HORSE_ANGRY = GameSound.of("entity.horse.angry");
    public static final GameSound ENTITY_HORSE_JUMP = GameSound.of("entity.horse.jump");
    public static final GameSound ENTITY_HORSE_SADDLE = GameSound.of("entity.horse.saddle");
    public static final GameSound ENTITY_ITEM_PICKUP = GameSound.of("entity.item.pickup");
    /**
     * Keys may have more than three segments, as entity.player.attack.crit does; the name still
     * maps each dot to an underscore.
     */
    public static final GameSound ENTITY_PLAYER_ATTACK_CRIT = GameSound.of("entity.player.attack.crit");
    public static final GameSound ENTITY_PLAYER_ATTACK_KNOCKBACK = GameSound.of("entity.player.attack.knockback");
    public static final GameSound ENTITY_PLAYER_ATTACK_NODAMAGE = GameSound.of("entity.player.attack.nodamage");
    public static final GameSound ENTITY_PLAYER_ATTACK_STRONG = GameSound.of("entity.player.attack.strong");
    public static final GameSound ENTITY_PLAYER_ATTACK_SWEEP = GameSound.of("entity.player.attack.sweep");
    public static final GameSound ENTITY_PLAYER_ATTACK_WEAK = GameSound.of("entity.player.attack.weak");
    public static final GameSound ENTITY_PLAYER_BURP = GameSound.of("entity.player.burp");
    public static final GameSound ENTITY_PLAYER_HURT = GameSound.of("entity.player.hurt");
    public static final GameSound ENTITY_PLAYER_TELEPORT = GameSound.of("entity.player.teleport");
    public static final GameSound ENTITY_SLIME_ATTACK = GameSound.of("entity.slime.attack");
    public static final GameSound ENTITY_WITHER_DEATH = GameSound.of("entity.wither.death");
    public static final GameSound ITEM_BUCKET_EMPTY = GameSound.of("item.bucket.empty");
    public static final GameSound ITEM_BUCKET_EMPTY_LAVA = GameSound.of("item.bucket.empty_lava");
    public static final GameSound ITEM_BUCKET_FILL = GameSound.of("item.bucket.fill");
    public static final GameSound ITEM_BUCKET_FILL_LAVA = GameSound.of("item.bucket.fill_lava");
    public static final GameSound ITEM_CROSSBOW_LOADING_MIDDLE = GameSound.of("item.crossbow.loading_middle");
    public static final GameSound ITEM_CROSSBOW_LOADING_START = GameSound.of("item.crossbow.loading_start");
    public static final GameSound ITEM_CROSSBOW_SHOOT = GameSound.of("item.crossbow.shoot");
    /**
     * A segment can itself run words together, as flintandsteel does, and the field name keeps it
     * as one word, FLINTANDSTEEL.
     */
    public static final GameSound ITEM_FLINTANDSTEEL_USE = GameSound.of("item.flintandsteel.use");
    public static final GameSound ITEM_SHIELD_BLOCK = GameSound.of("item.shield.block");
    public static final GameSound ITEM_SHIELD_BREAK = GameSound.of("item.shield.break");
    public static final GameSound ITEM_TRIDENT_THROW = GameSound.of("item.trident.throw");
    public static final GameSound UI_BUTTON_CLICK = GameSound.of("ui.button.click");
    public static final GameSound UI_TOAST_CHALLENGE_COMPLETE = GameSound.of("ui.toast.challenge_complete");

    /**
     * No instances: the class only holds constants.
     */
    private Sounds() {}
}
