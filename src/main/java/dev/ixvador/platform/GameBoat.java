package dev.ixvador.platform;

/** A boat. */
public interface GameBoat extends GameEntity {
}
